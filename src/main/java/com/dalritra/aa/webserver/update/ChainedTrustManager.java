/*
 * Decides whether a peer's certificate chain is trusted by asking two JDK trust managers: one
 * built from a preferred JKS truststore and one from the platform cacerts file. Each check first
 * requires the preferred store to have accepted issuers and tries that manager; on a
 * CertificateException it repeats the same check against the cacerts manager. When strict
 * verification is on, server checks also require the server-auth extended key usage, CA basic
 * constraints on every certificate after the first, LDAPS hostname identification and valid dates
 * along a built path. For socket-based server checks in embedded mode, the final failure is
 * published on JMS topics as a handshake failure, an unreachable OCSP responder or revoked
 * certificates.
 */
package com.dalritra.aa.webserver.update;

import com.dalritra.aa.webserver.server.WebServerMessageBrokerClient;
import com.dalritra.aa.webserver.utils.WebServerUtils;

import devmgr.api.symbol.CertificateRevokedDesc;
import devmgr.api.symbol.OCSPResponderUnreachableDesc;
import devmgr.api.symbol.OCSPResponderUnreachableDetails;
import devmgr.api.symbol.RevokedCertificateDetails;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.activemq.ActiveMQSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.provider.certpath.AdjacencyList;
import sun.security.provider.certpath.BuildStep;
import sun.security.provider.certpath.OCSP;
import sun.security.provider.certpath.SunCertPathBuilderException;
import sun.security.validator.ValidatorException;

/**
 * Both delegate managers are built once in the constructor and held in final fields, so the class
 * keeps no mutable state of its own.
 */
public class ChainedTrustManager extends X509ExtendedTrustManager {

    private static final Logger LOG = LoggerFactory.getLogger(ChainedTrustManager.class);

    /**
     * Used both by the revocation-checking builder parameters and by the path builder in the date
     * check.
     */
    private static final int MAX_PATH_LENGTH = -1; // No limit to the length of the chain

    /**
     * Each of these three names becomes a JMS topic in sendMessage.
     */
    private static final String OCSP_UNREACHABLE = "ocspUnreachable";
    private static final String CERTIFICATE_REVOKED = "certificateRevoked";
    private static final String TLS_HANDSHAKE_FAILURE = "tlsHandshakeFailure";

    /**
     * Matched as a substring of a CertPathValidatorException message to tell a network failure
     * apart from other undetermined revocation outcomes.
     */
    private static final String REVOCATION_NETWORK_ERROR = "Unable to determine revocation status due to " +
            "network error";
    /**
     * Matched as a substring in two places: in the socket server check it allows the retry on
     * cacerts, and in handleException a ValidatorException carrying it is reported as is rather
     * than through its cause.
     */
    private static final String UNABLE_TO_BUILD_CERT_CHAIN_OF_TRUST = "unable to find valid certification path to " +
            "requested target";
    /**
     * Thrown by ensureCertDatesAreValid in place of a path-building failure, so that the socket
     * server check still treats it as retryable.
     */
    private static final String UNABLE_TO_COMPLETE_TLS_HANDSHAKE = "unable to complete TLS handshake";
    /**
     * Thrown by checkMyTrustNotEmpty, and also recognised as a retryable failure by the socket
     * server check.
     */
    private static final String MY_TRUSTSTORE_EMPTY = "myTrust is empty";
    /**
     * MessageFormat patterns: the doubled single quotes print literal quotes around the
     * distinguished name in {0}, and {1} is the boundary date.
     */
    private static final String CERTIFICATE_EXPIRED_EXCEPTION =
            "Certificate with distinguished name ''{0}'' is expired, it is not valid after {1}";
    private static final String CERTIFICATE_NOT_YET_VALID_EXCEPTION =
            "Certificate with distinguished name ''{0}'' is not valid yet, it is not valid until {1}";
    private static final String NOT_CA_CERTIFICATE = "basic constraints check failed: this is not a CA certificate";

    /**
     * Object identifier of the TLS server authentication purpose in the extended key usage
     * extension.
     */
    private static final String EXTENDED_KEY_USAGE_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    /**
     * Built from the platform cacerts file; consulted only after the preferred manager fails.
     */
    private final X509ExtendedTrustManager defaultTrust;
    /**
     * Built from the preferred truststore and always tried first.
     */
    private final X509ExtendedTrustManager myTrust;
    /**
     * Optional responder URI; when non-empty it overrides the responder used for revocation checks
     * and is the only address reported as unreachable.
     */
    private final String defaultOcspResponder;
    /**
     * Gates all JMS reporting in handleException.
     */
    private final boolean isEmbedded;
    /**
     * Turns on the extra key usage, basic constraints, hostname and date checks in the server
     * checks.
     */
    private final boolean strictCertVerificationEnabled;

    /**
     * Loads cacerts first and the preferred store second, and applies the same revocation setting
     * to both; a failure loading either store propagates, so no instance is created.
     */
    public ChainedTrustManager(File preferredTruststore, String preferredTruststorePassword,
                               boolean enableRevocationChecking,
                               boolean strictCertVerificationEnabled, String defaultOcspResponder,
                               boolean isEmbedded) throws
            NoSuchAlgorithmException,
            KeyStoreException, IOException, CertificateException {

        // Must be assigned before getX509ExtendedTrustManager runs, because that method reads the
        // responder while configuring revocation checking.
        this.defaultOcspResponder = defaultOcspResponder;
        this.isEmbedded = isEmbedded;
        this.strictCertVerificationEnabled = strictCertVerificationEnabled;
        // The cacerts file is opened as a JKS store with a fixed password.
        KeyStore truststore = getTrustStore(WebServerUtils.getCacertsFile(), "changeit");
        this.defaultTrust = getX509ExtendedTrustManager(truststore, enableRevocationChecking);
        truststore = getTrustStore(preferredTruststore, preferredTruststorePassword);
        this.myTrust = getX509ExtendedTrustManager(truststore, enableRevocationChecking);
    }

    /**
     * If the preferred store is empty or rejects the chain, the cacerts manager decides, and any
     * exception it throws reaches the caller.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        try {
            checkMyTrustNotEmpty();
            this.myTrust.checkClientTrusted(x509Certificates, authType);
        } catch (CertificateException e) {
            defaultTrust.checkClientTrusted(x509Certificates, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        try {
            checkMyTrustNotEmpty();
            this.myTrust.checkServerTrusted(x509Certificates, authType);
        } catch (CertificateException e) {
            defaultTrust.checkServerTrusted(x509Certificates, authType);
        }
    }

    /**
     * Lists cacerts issuers first, then preferred-store issuers; a certificate present in both
     * stores appears twice.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> certs = new ArrayList<>();
        certs.addAll(Arrays.asList(defaultTrust.getAcceptedIssuers()));
        certs.addAll(Arrays.asList(myTrust.getAcceptedIssuers()));
        X509Certificate[] ret = new X509Certificate[certs.size()];
        return certs.toArray(ret);
    }

    /**
     * Same fallback as the two-argument form, passing the socket on so the delegate can apply its
     * socket-based checks.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        try {
            checkMyTrustNotEmpty();
            this.myTrust.checkClientTrusted(x509Certificates, authType, socket);
        } catch (CertificateException e) {
            defaultTrust.checkClientTrusted(x509Certificates, authType, socket);
        }
    }

    /**
     * Unlike the other checks, this one falls back to cacerts only when the failure message names
     * an empty preferred store or a path that could not be built; other failures, such as
     * strict-check, revocation or date errors, are rethrown without a retry. Whatever exception
     * ends the check is handed to handleException in the finally block before it propagates.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        // Holds the failure to report; it is cleared when the cacerts retry succeeds, so a
        // successful fallback sends no message.
        CertificateException exceptionToHandle = null;
        try {
            if (strictCertVerificationEnabled) {
                //is extended key usage for server authentication applied
                checkExtendedKeyUsageForServerAuth(x509Certificates[0]);
                checkBasicConstraints(x509Certificates);
                // LDAPS identification makes the JSSE delegate match the peer hostname against the
                // certificate during its own check below.
                if (socket instanceof SSLSocket) {
                    //check to see if hostname matches cert
                    SSLParameters sslParameters = new SSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("LDAPS");
                    ((SSLSocket) socket).setSSLParameters(sslParameters);
                } else {
                    LOG.warn("The socket has not been cast as an SSL Socket which could result in missing SSL " +
                            "parameter data.");
                }
            }
            checkMyTrustNotEmpty();
            if (strictCertVerificationEnabled) {
                // Dates are checked along a path anchored in the preferred store's issuers before
                // that store's manager is asked.
                ensureCertDatesAreValid(x509Certificates, myTrust.getAcceptedIssuers());
            }
            this.myTrust.checkServerTrusted(x509Certificates, authType, socket);
        } catch (CertificateException e) {
            LOG.warn("CertificateException caught:", e);
            exceptionToHandle = e;
            String exceptionMessage = e.getMessage();
            // For example, an empty preferred store throws "myTrust is empty", which matches and
            // starts the retry, while a revocation failure matches none of the three texts and is
            // rethrown.
            if (exceptionMessage.contains(MY_TRUSTSTORE_EMPTY) ||
                    exceptionMessage.contains(UNABLE_TO_BUILD_CERT_CHAIN_OF_TRUST) ||
                    exceptionMessage.contains(UNABLE_TO_COMPLETE_TLS_HANDSHAKE)) {
                try {
                    if (strictCertVerificationEnabled) {
                        ensureCertDatesAreValid(x509Certificates, defaultTrust.getAcceptedIssuers());
                    }
                    defaultTrust.checkServerTrusted(x509Certificates, authType,
                            socket);
                    // The retry passed, so the finally block must not report the first failure.
                    exceptionToHandle = null;
                } catch (CertificateException ce) {
                    LOG.warn("CertificateException caught:", ce);
                    exceptionToHandle = ce;
                    // The finally block reports this second failure before it leaves the method.
                    throw ce;
                }
            } else {
                throw e;
            }
        } finally {
            // Runs on both rethrow paths; nothing is reported when either store accepted the
            // chain.
            if (exceptionToHandle != null) {
                handleException(exceptionToHandle, x509Certificates, socket);
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        try {
            checkMyTrustNotEmpty();
            this.myTrust.checkClientTrusted(x509Certificates, authType, sslEngine);
        } catch (CertificateException e) {
            defaultTrust.checkClientTrusted(x509Certificates, authType, sslEngine);
        }
    }

    /**
     * Any CertificateException from the preferred store, whatever its message, starts the cacerts
     * retry, and this path publishes no JMS messages; a null engine skips only the hostname
     * setting.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        // The same strict checks as for a socket; their failures are not retried on the default store.
        if (strictCertVerificationEnabled) {
            checkExtendedKeyUsageForServerAuth(x509Certificates[0]);
            checkBasicConstraints(x509Certificates);
            if (sslEngine != null) {
                SSLParameters sslParameters = new SSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("LDAPS");
                sslEngine.setSSLParameters(sslParameters);
            }
        }
        try {
            checkMyTrustNotEmpty();
            if (strictCertVerificationEnabled) {
                ensureCertDatesAreValid(x509Certificates, myTrust.getAcceptedIssuers());
            }
            this.myTrust.checkServerTrusted(x509Certificates, authType, sslEngine);
        } catch (CertificateException e) {
            if (strictCertVerificationEnabled) {
                ensureCertDatesAreValid(x509Certificates, defaultTrust.getAcceptedIssuers());
            }
            defaultTrust.checkServerTrusted(x509Certificates, authType, sslEngine);
        }
    }

    /**
     * Revocation checking is added only when it is requested and the store holds entries, because
     * PKIXBuilderParameters rejects a keystore without trusted certificate entries.
     */
    private X509ExtendedTrustManager getX509ExtendedTrustManager(KeyStore truststore,
                                                                 boolean enableRevocationChecking) throws NoSuchAlgorithmException, KeyStoreException {
        X509ExtendedTrustManager x509ExtendedTrustManager = null;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (enableRevocationChecking && truststore.size() > 0) {
            /*
             * This implements revocation checking with the standard Java API.
             */
            try {
                //CPD-OFF
                CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
                PKIXRevocationChecker revocationChecker =
                        (PKIXRevocationChecker) builder.getRevocationChecker();
                // With NO_FALLBACK only the preferred revocation mechanism is consulted, so a
                // failed OCSP lookup is not retried through CRLs.
                revocationChecker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
                if (defaultOcspResponder != null && !defaultOcspResponder.isEmpty()) {
                    try {
                        // On a malformed URI the warning is logged and the checker keeps its
                        // default, taking responder locations from the certificates.
                        revocationChecker.setOcspResponder(new URI(defaultOcspResponder));
                    } catch (URISyntaxException e) {
                        LOG.warn("Unable to parse the user defined OCSP responder URI.", e);
                    }
                }
                PKIXBuilderParameters pkixBuilderParameters =
                        new PKIXBuilderParameters(truststore,
                                new X509CertSelector());
                pkixBuilderParameters.addCertPathChecker(revocationChecker);
                pkixBuilderParameters.setMaxPathLength(MAX_PATH_LENGTH);
                pkixBuilderParameters.setRevocationEnabled(true);
                //CPD-ON
                tmf.init(new CertPathTrustManagerParameters(pkixBuilderParameters));
            } catch (InvalidAlgorithmParameterException e) {
                // Falls back to plain initialisation, so this manager runs without revocation
                // checking.
                LOG.warn("Unable to enable revocation checking.", e);
                tmf.init(truststore);
            }
        } else {
            tmf.init(truststore);
        }

        // If the factory yields no X509ExtendedTrustManager, null is returned and stored as the
        // delegate.
        TrustManager[] trustManagers = tmf.getTrustManagers();
        // the first one is the only one we care about
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509ExtendedTrustManager) {
                x509ExtendedTrustManager = (X509ExtendedTrustManager) tm;
                break;
            }
        }
        return x509ExtendedTrustManager;

    }

    /**
     * Opens the file by its absolute path and loads it as JKS; a wrong password or a damaged file
     * makes load throw. The load time is logged with locale grouping, so 1234 ms is printed as
     * "1,234 ms" in an English locale.
     */
    @SuppressFBWarnings(value = "HARDCODED_CREDENTIALS",
            justification = "07/10/18:Intentional:jdoe")
    private KeyStore getTrustStore(File truststoreFile, String password) throws
            CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        KeyStore truststore;
        try (InputStream in = new FileInputStream(truststoreFile.getAbsolutePath())) {
            // At the moment only JKS is supported.
            truststore = KeyStore.getInstance("JKS");
            LOG.info("Loading the truststore: {}", truststoreFile.toString());
            long startTime = System.currentTimeMillis();
            truststore.load(in, password.toCharArray());
            long endTime = System.currentTimeMillis();
            String totalTime = NumberFormat.getInstance().format(endTime - startTime) + " ms";
            LOG.info("Total time to load the truststore: {}", totalTime);
        }
        return truststore;
    }

    /**
     * Rechecks on every call from the preferred manager's current issuers; the list copy serves
     * only the emptiness test, and the thrown message is the marker for the cacerts retry.
     */
    private void checkMyTrustNotEmpty() throws CertificateException {
        List<X509Certificate> certs = new ArrayList<>();
        certs.addAll(Arrays.asList(myTrust.getAcceptedIssuers()));
        if (certs.isEmpty()) {
            throw new CertificateException(MY_TRUSTSTORE_EMPTY);
        }
    }

    /**
     * A ValidatorException that does not name a missing path is reported through its cause: a
     * builder exception's adjacency list is walked step by step, and a validator-exception cause
     * is reported once. Any other exception, including a path-not-found ValidatorException, is
     * sent as a plain handshake failure, while a ValidatorException with some other cause sends
     * nothing.
     */
    private void handleException(CertificateException e, X509Certificate[] x509Certificates, Socket socket) {
        // In case someone is using this tool not within the embedded environment, we do not enable these
        if (isEmbedded) {
            String local = socket.getLocalAddress().getHostAddress();
            // The server is written as hostname/IP; getHostName may perform a reverse DNS lookup.
            String server = socket.getInetAddress().getHostName() + "/" + socket.getInetAddress().getHostAddress();
            if (e instanceof ValidatorException &&
                    !e.getMessage().contains(UNABLE_TO_BUILD_CERT_CHAIN_OF_TRUST)) {
                if (e.getCause() instanceof SunCertPathBuilderException) {
                    // This will allow us to send only one message
                    boolean stopOnFirstMessage = false;
                    SunCertPathBuilderException builderException = (SunCertPathBuilderException) e.getCause();
                    AdjacencyList adjacencyList = builderException.getAdjacencyList();
                    for (Iterator adjacencyIterator = adjacencyList.iterator(); adjacencyIterator.hasNext(); ) {
                        if (stopOnFirstMessage) {
                            break;
                        }
                        BuildStep buildStep = (BuildStep) adjacencyIterator.next();
                        Throwable throwable = buildStep.getThrowable();
                        if (throwable instanceof CertPathValidatorException) {
                            // Becomes true only when an OCSP-unreachable message was published; a
                            // revoked step returns false, so the walk goes on and every later
                            // validator step also sends a handshake failure.
                            stopOnFirstMessage = handleSendingMessage((CertPathValidatorException) throwable,
                                    x509Certificates, local, server);
                        }
                    }

                } else if (e.getCause() instanceof CertPathValidatorException) {
                    handleSendingMessage((CertPathValidatorException) e.getCause(), x509Certificates, local,
                            server);
                }
            } else {
                handleSendingMessage(e, x509Certificates, local, server);
            }
        }
    }

    /**
     * Every validator or certificate exception first sends a handshake-failure message; the return
     * value is true only when the OCSP-unreachable publish succeeded, and false in every other
     * case.
     */
    private boolean handleSendingMessage(@Nullable Exception e, X509Certificate[] x509Certificates, String local,
                                         String server) {
        if (e instanceof CertPathValidatorException) {
            CertPathValidatorException certPathValidatorException = (CertPathValidatorException) e;
            CertPathValidatorException.Reason reason = certPathValidatorException.getReason();
            // An undetermined status alone is not enough: the message must also carry the
            // network-error text, such as a responder that could not be reached, or only the
            // handshake failure is sent.
            if (reason.equals(CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) &&
                    certPathValidatorException.getMessage().contains(REVOCATION_NETWORK_ERROR)) {
                sendTlsHandshakeFailureMessage(e.getMessage(), local, server);
                return sendOcspUnreachableMessage(x509Certificates, server);
            } else if (reason.equals(CertPathValidatorException.BasicReason.REVOKED)) {
                sendTlsHandshakeFailureMessage(e.getMessage(), local, server);
                // sendCertRevokedMessage always returns false, so this branch never stops the
                // adjacency walk.
                return sendCertRevokedMessage(certPathValidatorException.getCertPath(), server);
            } else {
                sendTlsHandshakeFailureMessage(e.getMessage(), local, server);
            }
        } else if (e instanceof CertificateException) {
            sendTlsHandshakeFailureMessage(e.getMessage(), local, server);
        }
        return false;
    }

    /**
     * A set removes duplicates, so a leaf and an intermediate naming the same responder give one
     * entry; if no certificate names a responder, an empty list is still published, and the result
     * of that publish is returned.
     */
    private boolean sendOcspUnreachableMessage(X509Certificate[] x509Certificates, String server) {
        Set<String> ocspRespondersSet = new HashSet<>();
        if (defaultOcspResponder != null && !defaultOcspResponder.isEmpty()) {
            // If the user defined an OCSP responder, we will report the unavailability of that OCSP responder.
            ocspRespondersSet.add(defaultOcspResponder);
        } else {
            // If the user did not define a default OCSP responder, we grab the OCSP url of all of the certs in the
            // chain of trust.
            for (int i = 0; i < x509Certificates.length; i++) {
                X509Certificate cert = x509Certificates[i];
                // Reads the responder location from the certificate's authority information
                // access; null when it has none.
                URI uri = OCSP.getResponderURI(cert);
                if (uri != null) {
                    ocspRespondersSet.add(uri.toASCIIString());
                }
            }
        }
        ArrayList<OCSPResponderUnreachableDesc> ocspUnreachableDescList = new ArrayList<>();
        ocspRespondersSet.forEach(ocspResponder -> {
            OCSPResponderUnreachableDetails details = new OCSPResponderUnreachableDetails();
            details.setServerAddress(server);
            details.setOcspResponderServerNetworkAddress(ocspResponder);
            OCSPResponderUnreachableDesc description = new OCSPResponderUnreachableDesc();
            description.setOcspResponderServerUnreachable(true);
            description.setOcspResponderUnreachableDetails(details);
            ocspUnreachableDescList.add(description);
        });
        return sendMessage(OCSP_UNREACHABLE, ocspUnreachableDescList);
    }

    /**
     * Reports every certificate of the path carried by the exception, one entry per distinct
     * subject DN string, and returns false whether or not the publish succeeded.
     */
    private boolean sendCertRevokedMessage(CertPath certPath, String server) {
        Set<String> revokedCertDnSet = new HashSet<>();
        certPath.getCertificates().forEach(x509Cert ->
                revokedCertDnSet.add(((X509Certificate) x509Cert).getSubjectDN().toString())
        );
        ArrayList<CertificateRevokedDesc> certificateRevokedDescList = new ArrayList<>();
        revokedCertDnSet.forEach(certDn -> {
            RevokedCertificateDetails details = new RevokedCertificateDetails();
            details.setServerAddress(server);
            details.setCertificateDistinguishedName(certDn);
            CertificateRevokedDesc description = new CertificateRevokedDesc();
            description.setIsRevoked(true);
            description.setRevokedCertificateDetails(details);
            certificateRevokedDescList.add(description);
        });
        sendMessage(CERTIFICATE_REVOKED, certificateRevokedDescList);
        return false;
    }

    private void sendTlsHandshakeFailureMessage(String cause, String local, String server) {
        // Produces text of the form "TLS connection from <local IP>, to '<host>/<IP>', failed with
        // reason: <exception message>".
        String failureMessage = "TLS connection from " + local + ", to '" + server + "', failed with reason: " + cause;
        sendMessage(TLS_HANDSHAKE_FAILURE, failureMessage);
    }

    /**
     * Creates a fresh non-transacted, auto-acknowledge session on the broker client's connection
     * for each message and closes only that session. Returns true only when publishing completed;
     * a JMSException is logged and gives false, while other runtime exceptions propagate after the
     * session is closed.
     */
    private boolean sendMessage(String topicName, Serializable object) {
        ActiveMQSession session = null;
        try {
            Connection connection = WebServerMessageBrokerClient.getInstance().getConnection();
            // The cast requires the connection to come from the ActiveMQ provider.
            session = (ActiveMQSession) connection.createSession(false, ActiveMQSession.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic(topicName);
            TopicPublisher publisher = session.createPublisher(topic);
            Message message = session.createObjectMessage(object);
            publisher.publish(message);
        } catch (JMSException e) {
            LOG.error("Unable to send the message", e);
            return false;
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ex) {
                    LOG.warn("Unable to close the session", ex);
                }
            }
        }
        return true;
    }

    /**
     * A certificate without the extension (a null list) is rejected in the same way as one whose
     * extension lacks the server-auth purpose; a parse failure in the extension also surfaces as a
     * CertificateException.
     */
    private void checkExtendedKeyUsageForServerAuth(X509Certificate x509Cert)
            throws CertificateException {
        List<String> extendedKeyUsages = x509Cert.getExtendedKeyUsage();
        if (extendedKeyUsages != null) {
            for (String extendedKeyUsage : extendedKeyUsages) {
                if (extendedKeyUsage.equals(EXTENDED_KEY_USAGE_SERVER_AUTH)) {
                    return;
                }
            }
        }
        throw new CertificateException("Certificate is not authorized for server authentication.");
    }

    /**
     * Checks that only the first certificate in a cert chain contains a basic
     * constraints extension of CA=FALSE.  This is the end-entity certificate.
     * Validation fails if any other certificate contains a basic constraints
     * extension with a value of CA=FALSE.
     *
     * @param x509Certificates Chain of x509 certs.
     * @throws CertificateException Basic constraints check failed.
     */
    private void checkBasicConstraints(X509Certificate[] x509Certificates) throws CertificateException {
        // Check only the CA certificates in the cert chain
        int i = 1;
        // Index 0, the end-entity certificate, is skipped: for a chain of leaf, intermediate and
        // root, indices 1 and 2 are checked, and a one-certificate chain passes with no check.
        while (x509Certificates.length > i) {
            // getBasicConstraints also returns -1 when the extension is absent, so such a
            // certificate fails here too.
            int basicConstraints = x509Certificates[i].getBasicConstraints();
            // basicConstraints == -1 indicates this certificate is not a CA certificate.
            if (basicConstraints == -1) {
                LOG.error("Following certificate is not a CA certificate: {}",
                        x509Certificates[i].getSubjectDN().getName());
                throw new CertificateException(NOT_CA_CERTIFICATE);
            }
            i++;
        }
    }

    /**
     * This method ensures that the valid before/after dates in the certs are
     * proper.  If it is discovered that a certificate is or was expired (outside
     * of the interval of dates for which it is valid), or a certificate is or was
     * not yet valid (the current date is prior to the interval of dates for which
     * the certificate is valid), a CertificateException is thrown.
     *
     * @param serverCerts  Certificates of server.
     * @param trustAnchors Trust Anchors used for the check.
     * @throws CertificateException If a certificate is or was not valid.
     */
    private void ensureCertDatesAreValid(X509Certificate[] serverCerts, X509Certificate[] trustAnchors)
            throws CertificateException {
        // Remembers which certificate checkValidity is testing so the catch can name it; it stays
        // null when a failure comes before the date loop.
        X509Certificate checkedCert = null;
        try {
            Set<TrustAnchor> setOfAnchors = new HashSet<>();
            for (X509Certificate x509Certificate : trustAnchors) {
                // Each accepted issuer becomes an anchor without name constraints.
                setOfAnchors.add(new TrustAnchor(x509Certificate, null));
            }
            X509CertSelector x509CertSelector = new X509CertSelector();
            // Pins the path target to the leaf, while the collection store built from the
            // presented chain supplies any intermediates.
            x509CertSelector.setCertificate(serverCerts[0]);
            PKIXBuilderParameters pkixBuilderParameters = new PKIXBuilderParameters(
                    setOfAnchors, x509CertSelector);
            pkixBuilderParameters.setMaxPathLength(MAX_PATH_LENGTH);
            // Revocation is off here so that this check covers only path and dates; revocation is
            // left to the delegate manager.
            pkixBuilderParameters.setRevocationEnabled(false);
            CertStore store = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(Arrays.asList(serverCerts)));
            pkixBuilderParameters.addCertStore(store);
            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
            PKIXCertPathBuilderResult result =
                    (PKIXCertPathBuilderResult) builder.build(pkixBuilderParameters);
            List<? extends Certificate> listOfCertsInChain = result.getCertPath().getCertificates();
            X509Certificate trustAnchor = result.getTrustAnchor().getTrustedCert();
            List<X509Certificate> x509CertificatesChain = new ArrayList<>();
            // Either case is reported as the path-not-found text, which the socket server check
            // treats as retryable.
            if (listOfCertsInChain.isEmpty() || trustAnchor == null) {
                throw new CertificateException(UNABLE_TO_BUILD_CERT_CHAIN_OF_TRUST);
            } else {
                // One extra slot holds the anchor, which the built path does not include: for
                // example, a path of leaf and intermediate plus the root gives three entries.
                X509Certificate[] chain = new X509Certificate[listOfCertsInChain.size() + 1];
                listOfCertsInChain.toArray(chain);
                chain[chain.length - 1] = trustAnchor;
                x509CertificatesChain.addAll(Arrays.asList(chain));
            }
            // Tests each certificate against the current time, from leaf to anchor; the first
            // failure stops the loop.
            for (X509Certificate x509Certificate : x509CertificatesChain) {
                checkedCert = x509Certificate;
                checkedCert.checkValidity();
            }
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            // This should not happen. But... just in case.
            throw new CertificateException("Unable to perform strict certificate checking; " +
                    "rejecting connection.");
        } catch (CertificateException ce) {
            // Rebuilds the expired or not-yet-valid exception so its message names the
            // certificate's DN and boundary date; when no certificate was being tested, the
            // original is rethrown.
            if (ce instanceof CertificateExpiredException) {
                if (checkedCert != null) {
                    throw new CertificateExpiredException(
                            MessageFormat.format(CERTIFICATE_EXPIRED_EXCEPTION,
                                    checkedCert.getSubjectDN(), checkedCert.getNotAfter().toString()));
                }
            } else if (ce instanceof CertificateNotYetValidException) {
                if (checkedCert != null) {
                    throw new CertificateNotYetValidException(
                            MessageFormat.format(CERTIFICATE_NOT_YET_VALID_EXCEPTION,
                                    checkedCert.getSubjectDN(),
                                    checkedCert.getNotBefore()));
                }
            }
            throw ce;
        } catch (CertPathBuilderException certPathBuilderExc) {
            // A missing path becomes the handshake text so the socket server check can still retry
            // on cacerts; any other builder failure is only logged, and the method returns
            // normally, leaving the decision to the delegate.
            if (certPathBuilderExc.getMessage().contains(UNABLE_TO_BUILD_CERT_CHAIN_OF_TRUST)) {
                throw new CertificateException(UNABLE_TO_COMPLETE_TLS_HANDSHAKE);
            } else {
                LOG.warn("Unable to build chain of trust", certPathBuilderExc);
            }
        }
    }
}
