/*
 * Starts one server whose TLS port asks clients for a certificate (request mode) and whose
 * truststore path is relative to the working folder. It then checks three things: a client with no
 * certificate is asked for one but still served, the truststore file is created empty, and plain
 * HTTP is redirected to HTTPS with path and query kept. Both tests share the server that start
 * launches once.
 */
package com.dalritra.aa.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.server.WSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.http.HttpClient;
import java.security.KeyStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J3 with clientauth request and a truststore in a subfolder of working, and J4 redirect.http=true
 * in working/usersettings.properties.
 */
class ClientAuthRequestTest {
    private static WSConfig config;
    private static File truststore;

    @BeforeAll
    static void start() throws Exception {
        File base = TestSupport.newDir("request");
        // This redirect.http=true setting in the working folder is what plainHttpRedirectedToHttps
        // relies on.
        TestSupport.webapp(new File(base, "working"), "usersettings.properties", "redirect.http=true");
        TestSupport.webapp(new File(base, "data/webapps/ROOT"), "index.html", "root");
        truststore = new File(base, "working/certs/truststore");
        // Only the certs folder is made here; the truststore file itself is written by the server,
        // and certificateAskedButNotNeeded loads it afterwards.
        truststore.getParentFile().mkdirs();
        // The relative path certs/truststore resolves against the working folder, so it names the
        // same file as the truststore field above.
        config = TestSupport.config(base, "<sslport clientauth=\"request\">" + TestSupport.freePort() + "</sslport>"
                + "<truststore>certs/truststore</truststore>");
        TestSupport.start(config);
    }

    @Test
    void certificateAskedButNotNeeded() throws Exception {
        TestSupport.Tls tls = TestSupport.tlsGet(config.getSslport());
        // certRequested is true only if the handshake carried a certificate request, yet the
        // status is 200 because request mode does not insist on a certificate.
        assertTrue(tls.certRequested());
        assertEquals("HTTP/1.1 200 OK", tls.statusLine());
        // the new truststore keeps none of the self-signed certificate it was made with
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(truststore)) {
            trust.load(in, "changeit".toCharArray());
        }
        assertEquals(0, trust.size());
    }

    @Test
    void plainHttpRedirectedToHttps() throws Exception {
        HttpClient client = TestSupport.client();
        var r = TestSupport.get(client, "http://localhost:" + config.getPort() + "/index.html?a=b");
        // The client never follows redirects, so the 302 itself is seen; its Location keeps
        // /index.html?a=b and changes only scheme and port.
        assertEquals(302, r.statusCode());
        assertEquals("https://localhost:" + config.getSslport() + "/index.html?a=b",
                r.headers().firstValue("Location").orElse(null));
        assertEquals("root", TestSupport.get(client, "https://localhost:" + config.getSslport() + "/index.html").body());
    }
}
