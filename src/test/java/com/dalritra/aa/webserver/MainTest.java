/*
 * Runs Main in child JVMs to check start-up. Given a named config file plus -working, -data and
 * -config overrides, it prints its settings, starts the broker and the web server, and answers 404
 * on / with no webapps. With no config file it exits 255, and each override that is not a folder
 * gives its own exit code.
 */
package com.dalritra.aa.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** J1: Main run in child JVMs. */
class MainTest {
    private static final String MAIN = Main.class.getName();

    @Test
    void startsBrokerAndServerWithDirectoryOverrides() throws Exception {
        File dir = TestSupport.newDir("main");
        int port = TestSupport.freePort();
        int sslport = TestSupport.freePort();
        int mq = TestSupport.freePort();
        TestSupport.webapp(dir, "my.xml", "<config version=\"1\"><port>" + port + "</port><sslport>" + sslport
                + "</sslport><msgqueue-port>" + mq + "</msgqueue-port></config>");
        File w = new File(dir, "w");
        File d = new File(dir, "d");
        File c = new File(dir, "c");
        assertTrue(w.mkdir() && d.mkdir() && c.mkdir());
        // The config file is passed by a relative name that resolves against dir, the child's
        // working folder.
        Process p = TestSupport.start(dir, MAIN, "-working=" + w, "-data=" + d, "-config=" + c, "my.xml");
        try {
            // readUntil stops at the start line, so the child keeps running for the checks below
            // and is stopped in finally.
            String out = TestSupport.readUntil(p, "Web server started");
            for (String s : new String[] {"Web server started on ports: " + port + ", " + sslport,
                    "Using config file: " + new File(dir, "my.xml"), "Using working dir: " + w,
                    "Using data dir: " + d, "Using config dir: " + c}) {
                assertTrue(out.contains(s), s + " in:\n" + out);
            }
            // Opening and closing a JMS connection on the msgqueue port shows the broker is
            // listening.
            TestSupport.jms(mq).close();
            assertEquals(404, TestSupport.get(TestSupport.client(), "http://localhost:" + port + "/").statusCode());
        } finally {
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    void noConfigFileExits255() throws Exception {
        TestSupport.Result r = TestSupport.run(TestSupport.newDir("main"), MAIN);
        assertEquals(255, r.exit(), r.out());
        assertTrue(r.out().contains("Config file not found, exiting"), r.out());
    }

    @Test
    void overrideThatIsNoDirectoryExits() throws Exception {
        File dir = TestSupport.newDir("main");
        TestSupport.webapp(dir, "wsconfig.xml", "<config version=\"1\"/>");
        String missing = new File(dir, "missing").getPath();
        String file = new File(dir, "wsconfig.xml").getPath();
        // The later cases pass a valid -working so that only the override under test is bad; the
        // codes 253, 252 and 251 belong to working, data and config in turn.
        assertEquals(253, TestSupport.run(dir, MAIN, "-working=" + missing).exit());
        assertEquals(252, TestSupport.run(dir, MAIN, "-working=" + dir, "-data=" + file).exit());
        assertEquals(251, TestSupport.run(dir, MAIN, "-working=" + dir, "-config=" + missing).exit());
    }
}
