package com.dalritra.aa.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that arrive over the embedded broker, sent as an outside JMS client sends them.
 */
class MessageBrokerJobsTest {
    /**
     * Update server content keyed by path without the leading slash; ConcurrentHashMap because the
     * server's handler thread reads what the test thread writes.
     */
    private static final Map<String, byte[]> UPDATES = new ConcurrentHashMap<>();
    private static HttpServer updateServer;
    private static WSConfig config;
    private static File working;
    private static Connection jms;
    private static Session session;
    private static HttpClient http;

    @BeforeAll
    static void startServer() throws Exception {
        updateServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updateServer.createContext("/", exchange -> {
            // /wsapp.properties looks up wsapp.properties, and a missing key gives null.
            byte[] body = UPDATES.get(exchange.getRequestURI().getPath().substring(1));
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        updateServer.start();
        File base = TestSupport.newDir("broker");
        working = new File(base, "working");
        TestSupport.webapp(new File(base, "data/webapps/app1"), "WEB-INF/web.xml",
                TestSupport.protectedWebXml("storage.admin"), "WEB-INF/version.properties", "version=1.2.3.4",
                "index.html", "hello");
        TestSupport.webapp(new File(working, "webapps/app2.war"), "WEB-INF/version.properties", "version=1.0.0.7");
        TestSupport.webapp(new File(base, "data/config"), "users.properties", "alice=secret,storage.rw\n");
        // The update URL ends in a slash so that file names can follow it, and the app key wsapp
        // matches the wsapp.properties the update tests serve.
        config = TestSupport.config(base, "<userauth>sha256File</userauth><appkey>wsapp</appkey><updateurl>http://"
                + "127.0.0.1:" + updateServer.getAddress().getPort() + "/</updateurl>");
        TestSupport.start(config);
        jms = TestSupport.jms(config.getMessageBrokerPort());
        session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
        http = TestSupport.client();
    }

    @AfterAll
    static void stop() throws Exception {
        jms.close();
        updateServer.stop(0);
    }

    private static void publish(String topic, String text) throws Exception {
        session.createProducer(session.createTopic(topic)).send(session.createTextMessage(text));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 20 s, then asserts once more, so a condition that is still
        // false fails the test.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int status(String user, String password) {
        try {
            return TestSupport.get(http, "http://localhost:" + config.getPort() + "/app1/", "Authorization",
                    TestSupport.basicAuth(user, password)).statusCode();
        } catch (Exception e) {
            // Wraps the checked exception so that status can be called inside a BooleanSupplier.
            throw new IllegalStateException(e);
        }
    }

    /** Sends a request on update-queue-req as the device manager does. */
    private static void request(String type, String id, String text) throws Exception {
        Message m = session.createTextMessage(text);
        // msgtype selects the job, and the correlation id ties the answer to this request.
        m.setStringProperty("msgtype", type);
        m.setJMSCorrelationID(id);
        session.createProducer(session.createQueue("update-queue-req")).send(m);
    }

    private static String download(String id) throws Exception {
        return download(id, "");
    }

    /** An upgradeDownload request, "true" to force it; returns the final answer as "status: text". */
    private static String download(String id, String text) throws Exception {
        // Made before the request so the started event is not missed, and closed after the answer
        // so later downloads see no leftover events.
        MessageConsumer events = session.createConsumer(session.createTopic("webserverevents"));
        request("upgradeDownload", id, text);
        // The first event must be started; the second is the final answer, with success or error
        // in msgstatus.
        TextMessage started = (TextMessage) events.receive(20_000);
        assertEquals("started", started.getStringProperty("msgstatus"));
        TextMessage done = (TextMessage) events.receive(20_000);
        events.close();
        assertEquals(id, done.getJMSCorrelationID());
        return done.getStringProperty("msgstatus") + ": " + done.getText();
    }

    @Test
    void sslReloadMakesTheKeystoreAgainAndAnswers() throws Exception {
        // Subscribed before publishing, so the completion message cannot be lost.
        MessageConsumer done = session.createConsumer(session.createTopic("sslContextReloadComplete"));
        File keystore = new File(working, "keystore");
        // Deleting the keystore means its return proves the reload made it again.
        assertTrue(keystore.delete());
        publish("sslreload", "");
        assertNotNull(done.receive(30_000));
        assertTrue(keystore.length() > 0);
        // HTTPS still answers after the reload, now with the new keystore.
        assertEquals(200, TestSupport.get(http, "https://localhost:" + config.getSslport() + "/app1/index.html",
                "Authorization", TestSupport.basicAuth("alice", "secret")).statusCode());
    }

    @Test
    void sha256ReloadReadsNewUsersAndHashesThem() throws Exception {
        File users = new File(working.getParentFile(), "data/config/users.properties");
        // bob cannot log in before the reload.
        assertEquals(401, status("bob", "pw2"));
        // Appended as an entry with a plain password.
        Files.write(users.toPath(), "bob=pw2,storage.rw\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        publish("sha256reload", "");
        await(() -> status("bob", "pw2") == 200);
        // the plain entry logs in as soon as it is read, before the file is written back hashed
        await(() -> {
            try {
                // The rewritten entry starts with SHA256 followed by the colon as a properties
                // file escapes it.
                return Files.readString(users.toPath()).contains("bob=SHA256\\:");
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    void updateServerSettingsAddsTheHeaders() throws Exception {
        // The header is added only to responses under /app1.
        Files.write(new File(working, "settings.json").toPath(), ("{\"serverSettings\":{\"httpResponseHeaders\":"
                + "[{\"header\":\"X-Test\",\"value\":\"on\",\"baseUrlPath\":\"/app1\"}]}}")
                .getBytes(StandardCharsets.UTF_8));
        publish("updateserversettings", "");
        await(() -> {
            try {
                return "on".equals(TestSupport.get(http, "http://localhost:" + config.getPort() + "/app1/",
                        "Authorization", TestSupport.basicAuth("alice", "secret")).headers().firstValue("X-Test").orElse(null));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void updateSamlStateSetsTheFlag() throws Exception {
        publish("updatesamlstate", "true");
        // The server runs in this JVM, so the flag is read directly from the instance.
        await(() -> WebServer.getInstance().isSamlEnabled());
        publish("updatesamlstate", "false");
        await(() -> !WebServer.getInstance().isSamlEnabled());
    }

    @Test
    void getVersionsAnswersStagedThenCurrent() throws Exception {
        MessageConsumer resp = session.createConsumer(session.createQueue("update-queue-resp"));
        request("getVersions", "v1", "");
        // getVersions answers with two map messages keyed by app name: staged first, then current.
        MapMessage staged = (MapMessage) resp.receive(20_000);
        MapMessage current = (MapMessage) resp.receive(20_000);
        resp.close();
        assertEquals("staged", staged.getStringProperty("versionset"));
        // app2's staged version comes from the war in working/webapps, and app1's current version
        // from its deployed version.properties.
        assertEquals("1.0.0.7", staged.getString("app2"));
        assertEquals("current", current.getStringProperty("versionset"));
        assertEquals("1.2.3.4", current.getString("app1"));
        assertEquals("v1", current.getJMSCorrelationID());
    }

    @Test
    void reloadAnswersSuccess() throws Exception {
        MessageConsumer events = session.createConsumer(session.createTopic("webserverevents"));
        request("reload", "r1", "");
        // A reload may take longer, so the wait is 60 s.
        Message answer = events.receive(60_000);
        events.close();
        assertEquals("success", answer.getStringProperty("msgstatus"));
        // alice can still log in after the reload.
        assertEquals(200, status("alice", "secret"));
    }

    @Test
    void upgradeDownloadFollowsTheVersionsOnTheUpdateServer() throws Exception {
        UPDATES.clear();
        // With no versions file on the update server, there is nothing to download.
        assertEquals("success: No updates to download", download("d1"));
        // An entry that does not read as version:file leads to no download.
        UPDATES.put("wsapp.properties", "app1=garbage\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("success: No updates to download", download("d2"));
        UPDATES.put("wsapp.properties", "app1=1.2.3.4:app1.war\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("success: No updates to download", download("d3"));
        // forced: the same version is downloaded, and refused as unsigned
        UPDATES.put("app1.war", new byte[] {0, 0, 0, 1, 0, 0, 1, 0, 1, 2, 3});
        // The text true forces the download.
        assertTrue(download("d3f", "true").startsWith("error: Invalid key length"));
        UPDATES.put("wsapp.properties", "app1=2.2.3.9:app1.war\n".getBytes(StandardCharsets.UTF_8));
        // A different major version, 2 against 1, is refused.
        assertEquals("error: Mismatch on major version", download("d4"));
        UPDATES.put("wsapp.properties", "app1=1.3.3.9:app1.war\n".getBytes(StandardCharsets.UTF_8));
        // A different minor version, 3 against 2, is refused as well.
        assertEquals("error: Mismatch on minor version", download("d5"));
        // a newer war that is not signed by the update certificate is refused
        UPDATES.put("wsapp.properties", "app1=1.2.3.5:app1.war\n".getBytes(StandardCharsets.UTF_8));
        // Major and minor match here, so the war is fetched and refused at the signature check.
        assertTrue(download("d6").startsWith("error: Invalid key length"));
        // No refused war is left behind in working/webapps.
        assertEquals(0, new File(working, "webapps").list((dir, name) -> name.startsWith("app1")).length);
    }

    @Test
    void downloadUpdatesMBeanFailsOnAnUnsignedWar() throws Exception {
        UPDATES.put("wsapp.properties", "app1=1.2.3.6:app1.war\n".getBytes(StandardCharsets.UTF_8));
        UPDATES.put("app1.war", new byte[] {0, 0, 0, 2});
        // The update manager is registered in this JVM's platform MBean server, so it is invoked
        // directly with false as its boolean argument.
        ObjectName name = new ObjectName("com.ni.webserver:type=UpdateManager");
        Exception e = assertThrows(Exception.class, () -> ManagementFactory.getPlatformMBeanServer()
                .invoke(name, "downloadUpdates", new Object[] {false}, new String[] {"boolean"}));
        // invoke wraps the failure, so the message is checked on the cause.
        assertTrue(String.valueOf(e.getCause()).contains("Mismatch Version: 2"));
    }
}
