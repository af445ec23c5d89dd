/*
 * Checks that sessions persisted by one server survive into a second server started on the same
 * folder. The test runs main in a child JVM, which starts the first server, creates sessions for
 * alice and bob and prints their ids on one SESSIONS line. The parent parses the ids, starts its
 * own server on the same base, and then uses the invalidatesessions topic to end every session but
 * alice's, including bob's, which no request has touched since the restart.
 */
package com.dalritra.aa.webserver.server;

import static com.dalritra.aa.webserver.server.SessionServlet.await;
import static com.dalritra.aa.webserver.server.SessionServlet.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.TestSupport;

import java.io.File;
import java.net.http.HttpClient;

import javax.jms.Connection;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

/**
 * /devmgr sessions made by a server in a child JVM are valid in the next server on the same
 * working folder, and reached by invalidatesessions before their first request.
 */
class DevmgrSessionRestartTest {

    /** The first server: makes sessions for alice and bob, prints their ids and exits. */
    public static void main(String[] args) throws Exception {
        WSConfig config = TestSupport.config(new File(args[0]), "");
        TestSupport.start(config);
        // call answers "id user timeout", so the first space-separated token is the session id.
        String alice = call(TestSupport.client(), config, "?user=alice").split(" ")[0];
        String bob = call(TestSupport.client(), config, "?user=bob").split(" ")[0];
        System.out.println("SESSIONS " + alice + " " + bob);
        // exit stops the first server at once, so whatever the second server finds must already be
        // in the store.
        System.exit(0);
    }

    @Test
    void sessionsSurviveRestartAndAreInvalidatedBeforeFirstUse() throws Exception {
        File base = TestSupport.newDir("restart");
        SessionServlet.webapp(base);
        TestSupport.Result first = TestSupport.run(base, DevmgrSessionRestartTest.class.getName(),
                base.getPath());
        assertTrue(first.out().contains("SESSIONS "), first.out());
        // The text after SESSIONS splits on whitespace into the two ids: "SESSIONS a1 b2\n" gives
        // a1 and then b2.
        String[] ids = first.out().split("SESSIONS ")[1].split("\\s+");
        String alice = ids[0];
        String bob = ids[1];
        File store = new File(base, "working/persistSessions");
        // Bob's session has exactly one file in the store before the second server starts.
        assertEquals(1, store.list((d, n) -> n.contains(bob)).length);

        WSConfig config = TestSupport.config(base, "");
        TestSupport.start(config);
        HttpClient http = HttpClient.newHttpClient(); // no cookie store: each call names its session
        // Alice's old id is accepted by the new server, with the default timeout of 1800 seconds.
        assertEquals(alice + " alice 1800", call(http, config, "", "Cookie", "JSESSIONID=" + alice));

        try (Connection jms = TestSupport.jms(config.getMessageBrokerPort())) {
            Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The object is the one session id to keep; every other session is ended.
            session.createProducer(session.createTopic("invalidatesessions")).send(session.createObjectMessage(alice));
            // Bob's file leaving the store shows the invalidation reached a session that no
            // request has loaded yet.
            assertTrue(await(() -> store.list((d, n) -> n.contains(bob)).length == 0));
        }
        // none is the servlet's answer when the cookie names no live session.
        assertEquals("none", call(http, config, "", "Cookie", "JSESSIONID=" + bob));
        assertEquals(alice + " alice 1800", call(http, config, "", "Cookie", "JSESSIONID=" + alice));
    }
}
