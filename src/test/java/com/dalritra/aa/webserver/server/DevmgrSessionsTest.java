/*
 * Drives the /devmgr session cache of one server shared by all tests. Browsers are HttpClients
 * that keep their own session cookie, and one outside JMS session publishes the
 * invalidatesessions, invalidatesamlsessions and sessionsettingsreload topics. Each test checks
 * the effect through the servlet's answer, "id user timeout" or "none", and through the files in
 * working/persistSessions. The settings reload test leaves every session with a one-second
 * timeout, so the Order annotation puts it after all the others, which have no order among
 * themselves.
 */
package com.dalritra.aa.webserver.server;

import static com.dalritra.aa.webserver.server.SessionServlet.await;
import static com.dalritra.aa.webserver.server.SessionServlet.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.TestSupport;

import java.io.File;
import java.io.Serializable;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The /devmgr session cache through the running server, driven as a browser and an outside JMS
 * client drive it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DevmgrSessionsTest {
    private static WSConfig config;
    /**
     * The folder where the server keeps one file per stored session, found by the session id in
     * the file name.
     */
    private static File store;
    private static Connection jms;
    /**
     * One non-transacted session shared by every test for both publishing and consuming.
     */
    private static Session session;

    @BeforeAll
    static void startServer() throws Exception {
        File base = TestSupport.newDir("sessions");
        SessionServlet.webapp(base);
        store = new File(base, "working/persistSessions");
        config = TestSupport.config(base, "");
        TestSupport.start(config);
        jms = TestSupport.jms(config.getMessageBrokerPort());
        session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing the connection also closes the shared session; the server itself is left
        // running.
        jms.close();
    }

    /** A browser with a new session made by the query. */
    private static HttpClient login(String query) throws Exception {
        HttpClient browser = TestSupport.client();
        // This first call creates the session, and later calls from the same browser reuse it
        // through its cookie.
        call(browser, config, query);
        return browser;
    }

    private static String id(HttpClient browser) throws Exception {
        // An empty query reads the current session, and the first token of "id user timeout" is
        // the id.
        return call(browser, config, "").split(" ")[0];
    }

    private static void send(String topic, Serializable object) throws Exception {
        session.createProducer(session.createTopic(topic)).send(session.createObjectMessage(object));
    }

    private static void reload(String seconds) throws Exception {
        session.createProducer(session.createTopic("sessionsettingsreload")).send(session.createTextMessage(seconds));
    }

    @Test
    void invalidateSessionsEndsEveryOtherSessionAndStoreKeepsOnlyLiveOnes() throws Exception {
        HttpClient keep = login("?user=alice");
        HttpClient other = login("?user=bob");
        String otherId = id(other);
        // each request stores its session again, as a new file
        assertTrue(await(() -> store.list((d, n) -> n.contains(otherId)).length == 1));

        String keepId = id(keep);
        // The object is alice's id, so every session except hers is invalidated.
        send("invalidatesessions", keepId);
        // Invalidation is asynchronous, so the other browser is polled until it gets none.
        assertTrue(await(() -> "none".equals(call(other, config, ""))));
        assertEquals(keepId + " alice 1800", call(keep, config, ""));
        // The ended session's file is removed from the store as well.
        assertEquals(0, store.list((d, n) -> n.contains(otherId)).length);
    }

    @Test
    void invalidateSamlSessionsEndsSessionsByIndexThenByUser() throws Exception {
        HttpClient first = login("?user=bob&idx=i1");
        HttpClient second = login("?user=bob&idx=i2");
        HttpClient carol = login("?user=carol&idx=i3");

        // A user and an index end only the session with that index, so bob's second session stays.
        // The list is an ArrayList because createObjectMessage takes a Serializable and List is
        // not declared as one.
        send("invalidatesamlsessions", new ArrayList<>(List.of("bob", "i1")));
        assertTrue(await(() -> "none".equals(call(first, config, ""))));
        assertTrue(call(second, config, "").contains(" bob "));

        // The user alone ends all of that user's remaining sessions, while carol's session is
        // untouched.
        send("invalidatesamlsessions", new ArrayList<>(List.of("bob")));
        assertTrue(await(() -> "none".equals(call(second, config, ""))));
        assertTrue(call(carol, config, "").contains(" carol "));
    }

    /** Last: it leaves every session with a one-second timeout. */
    @Test
    @Order(Integer.MAX_VALUE)
    void settingsReloadChangesEveryTimeoutAndTimeoutIsLogged() throws Exception {
        // The consumer exists before the reload, so no timeout message published in the meantime
        // is missed.
        MessageConsumer timeouts = session.createConsumer(session.createTopic("logSessionTimeout"));
        HttpClient dave = login("?user=dave");

        // The new timeout in seconds applies to existing sessions and shows as the last token of
        // the answer.
        reload("600");
        assertTrue(await(() -> call(dave, config, "").endsWith(" dave 600")));

        // the housekeeper scavenges every 30 s; the stored expiry must follow the new timeout
        reload("1");
        TextMessage message;
        do {
            // Each wait of up to 90 s covers three 30-second scavenger runs; timeouts logged for
            // other users' sessions are skipped.
            message = (TextMessage) timeouts.receive(90_000);
        } while (message != null && !"dave".equals(message.getText()));
        // A null means the wait ran out before dave's timeout was logged.
        assertTrue(message != null, "no logSessionTimeout for dave");
        // Once its timeout has been logged, dave's session is gone.
        assertEquals("none", call(dave, config, ""));
    }
}
