package com.dalritra.aa.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.server.WSConfig;

import java.io.File;
import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3 with clientauth request, and J4 redirect.http=true in working/usersettings.properties. */
class ClientAuthRequestTest {
    private static WSConfig config;

    @BeforeAll
    static void start() throws Exception {
        File base = TestSupport.newDir("request");
        TestSupport.webapp(new File(base, "working"), "usersettings.properties", "redirect.http=true");
        TestSupport.webapp(new File(base, "data/webapps/ROOT"), "index.html", "root");
        config = TestSupport.config(base, "<sslport clientauth=\"request\">" + TestSupport.freePort() + "</sslport>");
        TestSupport.start(config);
    }

    @Test
    void certificateAskedButNotNeeded() throws Exception {
        TestSupport.Tls tls = TestSupport.tlsGet(config.getSslport());
        assertTrue(tls.certRequested());
        assertEquals("HTTP/1.1 200 OK", tls.statusLine());
    }

    @Test
    void plainHttpRedirectedToHttps() throws Exception {
        HttpClient client = TestSupport.client();
        var r = TestSupport.get(client, "http://localhost:" + config.getPort() + "/index.html?a=b");
        assertEquals(302, r.statusCode());
        assertEquals("https://localhost:" + config.getSslport() + "/index.html?a=b",
                r.headers().firstValue("Location").orElse(null));
        assertEquals("root", TestSupport.get(client, "https://localhost:" + config.getSslport() + "/index.html").body());
    }
}
