/*
 * Builds a self-signed certificate with KeytoolWrapper, loads it from the JKS file it wrote, and
 * checks it through the SSLEngine form of ChainedTrustManager's checkServerTrusted. The two
 * managers differ only in the fourth constructor argument: with false the certificate is accepted,
 * and with true it is refused with a fixed message.
 */
package com.dalritra.aa.webserver.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalritra.aa.webserver.TestSupport;
import com.dalritra.aa.webserver.utils.KeytoolWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.Test;

/**
 * The server trust of the SSL context, for a TLS client on an SSLEngine (null: none to check
 * the host name on).
 */
class ChainedTrustManagerTest {

    @Test
    void strictVerificationAlsoChecksEngineConnections() throws Exception {
        // the web server's own kind of self-signed certificate: trusted, but without serverAuth key usage
        File dir = TestSupport.newDir("trust");
        KeytoolWrapper keytool = new KeytoolWrapper();
        keytool.setWorkDir(dir);
        keytool.setKeyFile("truststore");
        keytool.setStorePassword("changeit");
        keytool.genKeyPair("localhost", "dns:localhost");
        File truststore = new File(dir, "truststore");
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(truststore)) {
            store.load(in, "changeit".toCharArray());
        }
        // genKeyPair stores the entry under the alias jetty, and the certificate is read from
        // there.
        X509Certificate[] chain = {(X509Certificate) store.getCertificate("jetty")};

        // The typed variable selects the SSLEngine overload; a bare null would be ambiguous with
        // the Socket one.
        SSLEngine noEngine = null;
        new ChainedTrustManager(truststore, "changeit", false, false, "", false)
                .checkServerTrusted(chain, "RSA", noEngine);
        ChainedTrustManager strict = new ChainedTrustManager(truststore, "changeit", false, true, "", false);
        CertificateException e = assertThrows(CertificateException.class,
                () -> strict.checkServerTrusted(chain, "RSA", noEngine));
        assertEquals("Certificate is not authorized for server authentication.", e.getMessage());
    }
}
