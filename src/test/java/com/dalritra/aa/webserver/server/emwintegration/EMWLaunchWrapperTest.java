/*
 * Runs EMWLaunchWrapper in child JVMs through TestSupport, each in a fresh folder that runFolder
 * seeds with the devmgr web.xml. One test gives too few arguments and expects the help text. One
 * launches with five arguments and checks HTTPS logins and the written array data. One runs the
 * example source and checks the add, remove and reload lines it logs.
 */
package com.dalritra.aa.webserver.server.emwintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.TestSupport;
import com.dalritra.aa.webserver.server.WSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The EMW launch as the README runs it: child JVMs in fresh folders under target/test-work, with the
 * devmgr stand-in webapp at data/webapps/devmgr. The launches use the template's fixed ports
 * 18080, 18443 and 61620, so they must be free.
 */
class EMWLaunchWrapperTest {
    private static final String MAIN = EMWLaunchWrapper.class.getName();

    @Test
    void otherArgumentCountPrintsHelpAndExits() throws Exception {
        TestSupport.Result r = TestSupport.run(TestSupport.newDir("emw"), MAIN, "pw", "name");
        assertEquals(255, r.exit(), r.out());
        assertTrue(r.out().contains("Cmd Line args: <server-password> <array-name>"), r.out());
    }

    @Test
    void launchLogsInRwAndWritesTheArray() throws Exception {
        File dir = runFolder();
        TestSupport.webapp(new File(dir, "data/webapps/secure"), "WEB-INF/web.xml",
                TestSupport.protectedWebXml("storage.admin"), "index.html", "hello");
        // The first argument, the server password, becomes the password of the rw login tested
        // below; the array name and three more values follow.
        Process p = TestSupport.start(dir, MAIN, "s3cret", "array1", "600a098000bbbb01", "192.0.2.1", "192.0.2.2");
        try {
            String out = TestSupport.readUntil(p, "Web server started on ports:");
            assertTrue(out.contains("Web server started on ports:"), out);
            WSConfig config = new WSConfig();
            // The launch writes wsconfig.xml into the folder, and the HTTPS port is read from that
            // file rather than assumed.
            try (InputStream in = new FileInputStream(new File(dir, "wsconfig.xml"))) {
                config.loadDataFromXmlStream(in);
            }
            String url = "https://localhost:" + config.getSslport() + "/secure/";
            HttpClient client = TestSupport.client();
            assertEquals(200, TestSupport.get(client, url, "Authorization", TestSupport.basicAuth("rw", "s3cret"))
                    .statusCode());
            assertEquals(401, TestSupport.get(TestSupport.client(), url, "Authorization",
                    TestSupport.basicAuth("rw", "wrong")).statusCode());
            String arrays = Files.readString(new File(dir, "working/arraydata.xml").toPath());
            // The id argument is stored upper-cased.
            assertTrue(arrays.contains("<arraywwn>600A098000BBBB01</arraywwn>"), arrays);
        } finally {
            // destroy and then waitFor make sure the child has ended, so its fixed ports are free
            // for the next launch.
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    void exampleAddsAndRemovesAtTheDevmgrStandIn() throws Exception {
        // The example's source path takes the place of a main class; it runs in its own fresh
        // folder.
        Process p = TestSupport.start(runFolder(), new File("examples/EMWExample.java").getAbsolutePath());
        try {
            String out = TestSupport.readUntil(p, "Server stopped");
            for (String s : new String[] {"Stand-in device manager: added storage system 600A098000AAAA0000000003",
                    "Stand-in device manager: removed storage system 600A098000AAAA0000000003",
                    "SSL context reloaded", "Server stopped"}) {
                assertTrue(out.contains(s), s + " in\n" + out);
            }
            // Printing Server stopped does not end the test; the child must also exit within 60
            // seconds with status 0.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            p.destroy();
        }
    }

    /** A fresh folder with the devmgr stand-in webapp where the launched server serves /devmgr. */
    private static File runFolder() throws Exception {
        File dir = TestSupport.newDir("emw");
        File webXml = new File(dir, "data/webapps/devmgr/WEB-INF/web.xml");
        webXml.getParentFile().mkdirs();
        // The path is relative, so the tests must run with the project folder as the working
        // directory.
        Files.copy(new File("stubs/devmgr-webapp/WEB-INF/web.xml").toPath(), webXml.toPath());
        return dir;
    }
}
