/*
 * Starts one server for the whole class with webapps from three sources: a listed war outside the
 * data folder, wars and folders under data/webapps, and a folder under working/webapps. It also
 * loads a settings.json of response headers and one env entry. The tests check that each app is
 * served at the name of its file or folder, that text is gzipped, and that the fixed security
 * headers appear, with HSTS on HTTPS only. They also check that settings headers apply by path
 * prefix, that working gets a self-signed keystore and an empty truststore, and that JNDI entries
 * reach a servlet.
 */
package com.dalritra.aa.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.server.WSConfig;
import com.dalritra.aa.webserver.server.WebappVersionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J2 serving webapps, J3 HTTPS with clientauth none and J6 JNDI entries, on one server. */
class WebAppsTest {
    /**
     * Long enough for the server to gzip it, which gzipsText depends on.
     */
    private static final String PAGE = "<html><body>%s page, long enough to be gzipped</body></html>";
    private static WSConfig config;
    private static File working;
    private static HttpClient client;
    private static String http;

    /** Answers the java:comp/env entry named by the "name" parameter. */
    public static class Jndi extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                // print writes the entry's string form, so a non-string value shows its toString.
                resp.getWriter().print(new InitialContext().lookup("java:comp/env/" + req.getParameter("name")));
            } catch (NamingException e) {
                resp.sendError(404, e.toString());
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        File base = TestSupport.newDir("webapps");
        working = new File(base, "working");
        File data = new File(base, "data/webapps");
        // a parent folder whose name holds ".war" must not disturb the context name
        File listed = TestSupport.webapp(new File(base, "lib.war.d/listed.war"), "index.html",
                page("listed"), "WEB-INF/version.properties", "version=1.2.3.4");
        TestSupport.webapp(new File(data, "datawar.war"), "index.html", page("datawar"));
        TestSupport.webapp(new File(data, "datadir"), "index.html", page("datadir"), "WEB-INF/web.xml",
                TestSupport.webXml("<servlet><servlet-name>jndi</servlet-name><servlet-class>" + Jndi.class.getName()
                        + "</servlet-class></servlet><servlet-mapping><servlet-name>jndi</servlet-name>"
                        + "<url-pattern>/jndi</url-pattern></servlet-mapping>"));
        // A war name with inner dots keeps them and loses only .war, giving the context /my.app.
        TestSupport.webapp(new File(data, "my.app.war"), "index.html", page("my.app"));
        TestSupport.webapp(new File(data, "dup.war"), "index.html", page("data dup"));
        // The name dup exists both as a war in data and as a folder in working;
        // servesEachSourceAtItsName expects the working copy to be served.
        TestSupport.webapp(new File(working, "webapps/dup"), "index.html", page("working dup"));
        // a ROOT war handled after other wars must not remove their extracted files
        TestSupport.webapp(new File(data, "ROOT.war"), "index.html", page("root"));
        // X-All has base / and so reaches every path; X-Data has base data with no slash, yet it
        // is expected on paths starting /data; the /my.app rule targets a header the server adds
        // on its own.
        TestSupport.webapp(working, "settings.json", "{\"serverSettings\":{\"httpResponseHeaders\":["
                + "{\"header\":\"X-All\",\"value\":\"all\",\"baseUrlPath\":\"/\"},"
                + "{\"header\":\"X-Data\",\"value\":\"d\",\"baseUrlPath\":\"data\"},"
                + "{\"header\":\"X-Frame-Options\",\"value\":\"\",\"baseUrlPath\":\"/my.app\"}]}}");
        // listed is an absolute File here, since newDir returns absolute folders, so its full path
        // goes into warfile.
        config = TestSupport.config(base, "<warfiles><warfile>" + listed + "</warfile></warfiles>"
                + "<env-entries><env key=\"greeting\">hello</env></env-entries>");
        TestSupport.start(config);
        client = TestSupport.client();
        http = "http://localhost:" + config.getPort();
    }

    private static String page(String name) {
        return String.format(PAGE, name);
    }

    @Test
    void servesEachSourceAtItsName() throws Exception {
        Map<String, String> pages = Map.of("/listed/", "listed", "/datawar/", "datawar", "/datadir/", "datadir",
                "/my.app/", "my.app", "/dup/", "working dup", "/", "root");
        for (Map.Entry<String, String> e : pages.entrySet()) {
            HttpResponse<String> r = TestSupport.get(client, http + e.getKey());
            assertEquals(200, r.statusCode(), e.getKey());
            assertEquals(page(e.getValue()), r.body(), e.getKey());
        }
        // The version is read from WEB-INF/version.properties inside the listed war and is keyed
        // by the context name without its slash.
        assertEquals("1.2.3.4", WebappVersionManager.getInstance().getContextData("listed").getVersion());
    }

    @Test
    void gzipsText() throws Exception {
        HttpResponse<String> r = TestSupport.get(client, http + "/datadir/index.html", "Accept-Encoding", "gzip");
        // allValues must be exactly one gzip, so the encoding is applied once only.
        assertEquals(List.of("gzip"), r.headers().allValues("Content-Encoding"));
    }

    @Test
    void securityHeadersOnEveryResponseAndHstsOnHttps() throws Exception {
        String https = "https://localhost:" + config.getSslport();
        // Covers a page and a 404 over HTTP and the page over HTTPS: the fixed headers appear on
        // error responses too, and Strict-Transport-Security only on HTTPS.
        for (String url : List.of(http + "/listed/", http + "/listed/missing", https + "/listed/")) {
            HttpResponse<String> r = TestSupport.get(client, url);
            assertEquals("SAMEORIGIN", r.headers().firstValue("X-Frame-Options").orElse(null), url);
            assertEquals("nosniff", r.headers().firstValue("X-Content-Type-Options").orElse(null), url);
            assertEquals("1; mode=block", r.headers().firstValue("X-XSS-Protection").orElse(null), url);
            assertEquals(url.startsWith(https), r.headers().firstValue("Strict-Transport-Security").isPresent(), url);
        }
    }

    @Test
    void settingsHeadersAddedByPathPrefix() throws Exception {
        // /datadir/ and /datawar/ start with /data and so get X-Data, while / and /listed/ do not.
        for (String path : List.of("/", "/listed/", "/datadir/", "/datawar/", "/my.app/")) {
            HttpResponse<String> r = TestSupport.get(client, http + path);
            assertEquals("all", r.headers().firstValue("X-All").orElse(null), path);
            assertEquals(path.startsWith("/data"), r.headers().firstValue("X-Data").isPresent(), path);
            // an empty value removes the header
            assertEquals(!path.equals("/my.app/"), r.headers().firstValue("X-Frame-Options").isPresent(), path);
        }
    }

    @Test
    void httpsWithNewSelfSignedKeystoreAndEmptyTruststore() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // No truststore is configured, so the server creates working/truststore as PKCS12 with
        // password changeit and no entries, and writes a keystore beside it.
        try (FileInputStream in = new FileInputStream(new File(working, "truststore"))) {
            trust.load(in, "changeit".toCharArray());
        }
        assertEquals(0, trust.size());
        assertTrue(new File(working, "keystore").length() > 0);

        TestSupport.Tls tls = TestSupport.tlsGet(config.getSslport());
        assertEquals("HTTP/1.1 200 OK", tls.statusLine());
        assertFalse(tls.certRequested());
        // A subject equal to the issuer marks the certificate as self-signed.
        assertEquals(tls.cert().getSubjectX500Principal(), tls.cert().getIssuerX500Principal());
        // The CN, with its CN= prefix stripped, must appear as a DNS name (type 2) in the subject
        // alternative names, next to localhost.
        String cn = tls.cert().getSubjectX500Principal().getName().replaceFirst("^CN=", "");
        assertTrue(tls.cert().getSubjectAlternativeNames().containsAll(List.of(List.of(2, "localhost"), List.of(2, cn))));
    }

    @Test
    void jndiEntriesSeenByWebapps() throws Exception {
        // webserver.version is expected as dev here, dataDirectory is the working folder, the
        // ports are the configured ones as strings, and greeting comes from env-entries.
        Map<String, String> entries = Map.of("webserver.version", "dev", "dataDirectory", working.getPath(),
                "httpport", "" + config.getPort(), "httpsport", "" + config.getSslport(),
                "keystoreFile", new File(working, "keystore").getPath(), "greeting", "hello");
        for (Map.Entry<String, String> e : entries.entrySet()) {
            // Each entry is read through datadir's Jndi servlet, so the lookup runs inside a
            // webapp's naming context.
            HttpResponse<String> r = TestSupport.get(client, http + "/datadir/jndi?name=" + e.getKey());
            assertEquals(e.getValue(), r.body(), e.getKey());
        }
    }
}
