/*
 * Starts one server for all tests in a fresh folder holding three webapps and two users files,
 * then drives it over HTTP and through the platform MBean server under name. The tests share that
 * server, so a test that stops an app or leaks memory restores it before it ends.
 * MethodOrderer.OrderAnnotation gives tests without an Order a default below Integer.MAX_VALUE, so
 * shutdown always runs last; the other tests have no fixed order among themselves.
 */
package com.dalritra.aa.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.TestSupport;

import java.io.File;
import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One server with a passwordFile users file, managed over JMX, serving a webapp that uses the
 * webapp helpers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebServerJobsTest {
    /**
     * A web.xml body that maps WebAppDefaultServlet to / with dirAllowed false, and puts
     * ResponseHeaderFilter on every path with X-Helper set to on.
     */
    private static final String HELPERS = "<servlet><servlet-name>f</servlet-name><servlet-class>"
            + WebAppDefaultServlet.class.getName() + "</servlet-class><init-param><param-name>dirAllowed</param-name>"
            + "<param-value>false</param-value></init-param></servlet><servlet-mapping><servlet-name>f"
            + "</servlet-name><url-pattern>/</url-pattern></servlet-mapping><filter><filter-name>h</filter-name>"
            + "<filter-class>" + ResponseHeaderFilter.class.getName() + "</filter-class><init-param><param-name>"
            + "fieldName</param-name><param-value>X-Helper</param-value></init-param><init-param><param-name>"
            + "fieldValue</param-name><param-value>on</param-value></init-param></filter><filter-mapping>"
            + "<filter-name>h</filter-name><url-pattern>/*</url-pattern></filter-mapping>";
    private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();
    private static ObjectName name;
    private static WSConfig config;
    private static File base;
    private static HttpClient http;

    @BeforeAll
    static void startServer() throws Exception {
        base = TestSupport.newDir("webserver");
        TestSupport.webapp(new File(base, "data/webapps/app1"), "WEB-INF/web.xml",
                TestSupport.protectedWebXml("storage.admin"), "index.html", "hello");
        TestSupport.webapp(new File(base, "data/webapps/helpers"), "WEB-INF/web.xml", TestSupport.webXml(HELPERS),
                "docs/a.txt", "text");
        TestSupport.webapp(new File(base, "working"), "users.properties", "alice=secret,storage.rw\n");
        // Alice has a different password in data/config;
        // passwordFileInTheWorkingDirLogsInAndIsHashed expects the working copy to be the one that
        // is used.
        TestSupport.webapp(new File(base, "data/config"), "users.properties", "alice=other,storage.rw\n");
        // The 60 set here is the MaxThreadCount that threadCounts reads back.
        config = TestSupport.config(base, "<userauth>passwordFile</userauth><env-entries>"
                + "<env key=\"webserver.max.thread.count\">60</env></env-entries>");
        TestSupport.start(config);
        http = TestSupport.client();
        name = new ObjectName("com.ni.webserver:type=WebServer");
    }

    private static HttpResponse<String> get(String path, String... headers) throws Exception {
        return TestSupport.get(http, "http://localhost:" + config.getPort() + path, headers);
    }

    private static int app1(String password) throws Exception {
        return get("/app1/index.html", "Authorization", TestSupport.basicAuth("alice", password)).statusCode();
    }

    private static Object invoke(String operation, Object... args) throws Exception {
        // MBean signatures name parameter types, so an Integer argument is given as the primitive
        // int; any other argument uses its class name, and a null argument would throw here.
        String[] signature = Arrays.stream(args).map(a -> a instanceof Integer ? "int" : a.getClass().getName())
                .toArray(String[]::new);
        return JMX.invoke(name, operation, args, signature);
    }

    @Test
    void passwordFileInTheWorkingDirLogsInAndIsHashed() throws Exception {
        assertEquals(200, app1("secret"));
        assertEquals(401, app1("other"));
        String users = Files.readString(new File(base, "working/users.properties").toPath());
        // After a login, the file holds SHA256 entries for alice and for storage, monitor,
        // security and support. The backslash is the properties escape of the colon, and the
        // leading newline means none of these entries may be on the first line.
        for (String user : List.of("alice", "storage", "monitor", "security", "support")) {
            assertTrue(users.contains("\n" + user + "=SHA256\\:"), users);
        }
    }

    @Test
    void webAppHelpersHideDirectoriesAndSetTheHeader() throws Exception {
        HttpResponse<String> file = get("/helpers/docs/a.txt");
        HttpResponse<String> dir = get("/helpers/docs/");
        assertEquals(200, file.statusCode());
        // The folder URL gets 404 since dirAllowed is false, and the filter still sets its header
        // on that answer.
        assertEquals(404, dir.statusCode());
        assertEquals("on", file.headers().firstValue("X-Helper").orElse(null));
        assertEquals("on", dir.headers().firstValue("X-Helper").orElse(null));
    }

    @Test
    void restartSslConnectorsKeepsHttpsAnswering() throws Exception {
        invoke("restartSslConnectors");
        // A new client has no pooled connection, so the request makes a fresh TLS handshake
        // against the restarted connector.
        assertEquals(200, TestSupport.get(TestSupport.client(), "https://localhost:" + config.getSslport()
                + "/helpers/docs/a.txt").statusCode());
    }

    @Test
    void stopAndStartWebApp() throws Exception {
        invoke("stopWebApp", "/app1");
        assertEquals(404, app1("secret"));
        invoke("startWebApp", "/app1");
        assertEquals(200, app1("secret"));
    }

    @Test
    void reloadWebAppsServesANewApp() throws Exception {
        TestSupport.webapp(new File(base, "data/webapps/app3"), "index.html", "new");
        // app3 has no web.xml, only a page, and is not served until reloadWebApps finds it; app1
        // must still answer afterwards.
        assertEquals(404, get("/app3/index.html").statusCode());
        invoke("reloadWebApps");
        assertEquals("new", get("/app3/index.html").body());
        assertEquals(200, app1("secret"));
    }

    @Test
    void threadCounts() throws Exception {
        int current = (Integer) JMX.getAttribute(name, "CurrentThreadCount");
        assertEquals(60, JMX.getAttribute(name, "MaxThreadCount"));
        assertTrue(current > 0 && current <= 60, "" + current);
        assertTrue((Integer) JMX.getAttribute(name, "IdleThreadCount") <= current);
        assertEquals(false, JMX.getAttribute(name, "LowOnThreads"));
    }

    @Test
    void debugMemoryOperations() throws Exception {
        // 30 MiB, 31457280 bytes, is the largest size allowed; one byte more is refused, as the
        // returned strings show.
        assertEquals("Allocated new memory, size: 31457280", invoke("debugAllocMemory", 30 * 1024 * 1024));
        assertEquals("Request not allowed, size: 31457281", invoke("debugAllocMemory", 30 * 1024 * 1024 + 1));
        BufferPoolMXBean direct = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class).stream()
                .filter(b -> b.getName().equals("direct")).findFirst().orElseThrow();
        long before = direct.getMemoryUsed();
        invoke("simulateOffHeapMemoryLeak", 2);
        // The two requested units show up in the JVM's direct buffer pool as at least 2 MiB, so
        // the argument counts MiB. The leak is cleared at the end because the server is shared.
        assertTrue(direct.getMemoryUsed() >= before + 2 * 1024 * 1024);
        invoke("clearOffHeapMemoryLeak");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void shutdownStopsTheServer() throws Exception {
        invoke("shutdown");
        // With the server down the connection is refused, which the client reports as an
        // IOException.
        assertThrows(IOException.class, () -> TestSupport.get(TestSupport.client(),
                "http://localhost:" + config.getPort() + "/helpers/docs/a.txt"));
    }
}
