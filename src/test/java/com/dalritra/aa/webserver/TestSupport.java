/*
 * Gathers the helpers the test classes here share. Servers run either in the test JVM, through
 * config and then start(WSConfig), which use WSConfig and the WebServer singleton as Main does, or
 * in child JVMs through start(File, ...), run and readUntil. Clients reach them with client and
 * get over HTTP, with tlsGet for a raw TLS exchange that records whether a certificate was asked
 * for, and with jms for the broker. webapp and the web.xml builders write the files those servers
 * load, and newDir gives each test its own folder.
 */
package com.dalritra.aa.webserver;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dalritra.aa.webserver.server.WSConfig;
import com.dalritra.aa.webserver.server.WebServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jms.Connection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Shared test helpers: free ports, a config loaded as Main loads it, the server started as Main
 * starts it, an HTTP client that accepts the self-signed certificate, a JMS client on the broker
 * port, small webapps and child JVMs.
 */
public final class TestSupport {
    static {
        // Set in the static block so HttpClient skips the host name check on HTTPS; it has to be
        // in place before the JDK client reads it.
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
    }

    private TestSupport() {
    }

    public static int freePort() throws IOException {
        // Binding port 0 makes the system choose a free port; the socket is closed before the
        // number is returned so the server under test can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A new folder under target/test-work. */
    public static File newDir(String name) throws IOException {
        File base = new File("target/test-work").getAbsoluteFile();
        base.mkdirs();
        // The random suffix after name- keeps folders of separate tests and runs apart, and the
        // absolute base keeps paths valid in a child JVM with another working folder.
        return Files.createTempDirectory(base.toPath(), name + "-").toFile();
    }

    /**
     * A config with free HTTP, HTTPS and broker ports and base/working, base/data folders, read
     * through WSConfig as Main reads wsconfig.xml; extraXml is added inside the config element.
     */
    public static WSConfig config(File base, String extraXml) throws Exception {
        // Three freePort calls give the HTTP, HTTPS and broker ports; tests wanting another
        // clientauth pass a second sslport element in extraXml, placed after this one.
        String xml = "<config version=\"1\"><port>" + freePort() + "</port><sslport clientauth=\"none\">"
                + freePort() + "</sslport><msgqueue-port>" + freePort() + "</msgqueue-port><workingdir>"
                + new File(base, "working") + "</workingdir><datadir>" + new File(base, "data")
                + "</datadir>" + extraXml + "</config>";
        WSConfig config = new WSConfig();
        // The XML is read from memory, so no wsconfig.xml file is written.
        config.loadDataFromXmlStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return config;
    }

    /** Initialises and starts the one server of this JVM, as Main does. */
    public static WebServer start(WSConfig config) throws Exception {
        // init must come before getInstance, which returns the singleton it set up.
        WebServer.init(config);
        WebServer server = WebServer.getInstance();
        server.start();
        return server;
    }

    /**
     * Accepts every chain and names no issuers, so clients take the server's self-signed
     * certificate without a truststore.
     */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /** What a TLS client without a certificate saw: a certificate request, the server certificate, the status line. */
    public record Tls(boolean certRequested, X509Certificate cert, String statusLine) {
    }

    /** GET / over TLS on a raw socket with no client certificate; a refused handshake throws. */
    public static Tls tlsGet(int port) throws Exception {
        AtomicBoolean requested = new AtomicBoolean();
        // Has no certificate to offer. The TLS stack calls chooseClientAlias when the server sends
        // a certificate request, so the method records that and returns null, and the handshake
        // goes on with no client certificate.
        X509ExtendedKeyManager noCert = new X509ExtendedKeyManager() {
            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                requested.set(true);
                return null;
            }

            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                return null;
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return null;
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source.
        ssl.init(new KeyManager[] {noCert}, new TrustManager[] {TRUST_ALL}, null);
        try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket("localhost", port)) {
            // A 30 second read timeout makes a stalled server throw instead of hanging the test.
            socket.setSoTimeout(30_000);
            // A refused handshake surfaces as an IOException here or on the read below, which
            // ClientAuthRequiredTest expects.
            socket.startHandshake();
            // Index 0 of the peer certificates is the server's own certificate.
            X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            // Connection: close asks the server to end the exchange after one response; only the
            // status line is read.
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.US_ASCII)).readLine();
            return new Tls(requested.get(), cert, status);
        }
    }

    /** An HTTP client with its own cookies, trusting any certificate, never following redirects. */
    public static HttpClient client() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers, so this client never presents a certificate.
        ssl.init(null, new TrustManager[] {TRUST_ALL}, null);
        // Each client has its own CookieManager, so sessions stay per client, and redirects are
        // not followed so tests can assert on a 302 and its Location.
        return HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /** GET with header name, value pairs. */
    public static HttpResponse<String> get(HttpClient client, String url, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        // headers must hold an even count; with an odd count the last name has no value and
        // indexing past the end throws.
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static String basicAuth(String user, String password) {
        // For example, basicAuth("u", "p") encodes u:p and gives Basic dTpw.
        return "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** A started JMS connection to the broker, as an outside program makes it. */
    public static Connection jms(int port) throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://localhost:" + port);
        // Lets ObjectMessage bodies of any class be deserialised.
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        // Started so consumers made on it receive at once; the caller owns and closes it.
        connection.start();
        return connection;
    }

    /** Writes a war, or with a folder name a webapp folder, from entry name, content pairs. */
    public static File webapp(File target, String... entries) throws IOException {
        // Only the target's own name decides the format, so a parent folder such as lib.war.d does
        // not turn a folder into a war.
        if (target.getName().endsWith(".war")) {
            // Only the parent folder is made; the war file itself is created by the
            // FileOutputStream.
            target.getParentFile().mkdirs();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
                for (int i = 0; i < entries.length; i += 2) {
                    zip.putNextEntry(new ZipEntry(entries[i]));
                    zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
        } else {
            for (int i = 0; i < entries.length; i += 2) {
                File f = new File(target, entries[i]);
                // Entry names may hold subfolders such as WEB-INF/web.xml, so each file's parent
                // is made first.
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Returns target itself so callers can build paths below it, as ToolJobsTest does for
        // users.properties.
        return target;
    }

    /** A web.xml around the given elements. */
    public static String webXml(String body) {
        // body goes inside web-app exactly as given, with no escaping.
        return "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">" + body + "</web-app>";
    }

    /** A web.xml whose pages need BASIC login with the given role. */
    public static String protectedWebXml(String role) {
        return webXml("<security-constraint><web-resource-collection><web-resource-name>all</web-resource-name>"
                + "<url-pattern>/*</url-pattern></web-resource-collection><auth-constraint><role-name>" + role
                + "</role-name></auth-constraint></security-constraint><login-config><auth-method>BASIC"
                + "</auth-method></login-config><security-role><role-name>" + role + "</role-name></security-role>");
    }

    /** Exit code and output of a program run in a child JVM with the JDK exports. */
    public record Result(int exit, String out) {
    }

    /** Starts a program in a child JVM with the JDK exports, output and errors merged. */
    public static Process start(File dir, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // jdk.exports holds space-separated JVM options; an unset property splits to one empty
        // string, which removeIf below drops with any other empty argument.
        cmd.addAll(Arrays.asList(System.getProperty("jdk.exports", "").split(" ")));
        cmd.add("-cp");
        // The child gets the test JVM's class path, so it loads the same classes, test helpers
        // included.
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        cmd.removeIf(String::isEmpty);
        // Errors are merged into standard output so one stream holds everything the program
        // printed.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    }

    /** Runs a program in a child JVM to its end. */
    public static Result run(File dir, String mainClass, String... args) throws Exception {
        Process p = start(dir, mainClass, args);
        // Closing stdin means a child that reads input sees end of stream at once instead of
        // waiting.
        p.getOutputStream().close();
        // Reading all output before waitFor keeps a child from blocking on a full pipe; this read
        // returns only once the child closes its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new Result(p.exitValue(), out);
    }

    /** The output up to the first line holding marker, or to the end; fails after two minutes. */
    public static String readUntil(Process p, String marker) {
        // assertTimeoutPreemptively runs the reading in another thread, so a child that prints
        // nothing fails the test after two minutes instead of hanging it.
        return assertTimeoutPreemptively(Duration.ofMinutes(2), () -> {
            BufferedReader r = p.inputReader(StandardCharsets.UTF_8);
            StringBuilder out = new StringBuilder();
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                out.append(line).append('\n');
                // The marker line is kept in the result, and whatever follows stays unread in the
                // stream.
                if (line.contains(marker)) {
                    break;
                }
            }
            return out.toString();
        });
    }
}
