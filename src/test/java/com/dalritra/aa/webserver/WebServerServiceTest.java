/*
 * Runs the service host example in a child JVM against a config written to a fresh folder, waits
 * for its start line, checks that the server answers, then writes a newline to the child's stdin
 * as the stop request and expects the stop line and a zero exit. The child's output is read up to
 * each marker line, so the order start, request, stop matters.
 */
package com.dalritra.aa.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.server.WSConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** examples/ServiceHost.java in a child JVM: a stop request (control 1) ends a started serviceMain. */
class WebServerServiceTest {
    @Test
    void stopRequestEndsServiceMain() throws Exception {
        File dir = TestSupport.newDir("service");
        File file = new File(dir, "wsconfig.xml");
        WSConfig config = TestSupport.config(dir, "");
        config.writeToFile(new FileOutputStream(file));
        Process p = TestSupport.start(dir, new File("examples/ServiceHost.java").getAbsolutePath(), file.getPath());
        try {
            String out = TestSupport.readUntil(p, "Web Server Started at");
            assertTrue(out.contains("Web Server Started at"), out);
            // A 404 from the root still proves that the child's server is listening on the
            // configured port.
            assertEquals(404, TestSupport.get(TestSupport.client(), "http://localhost:" + config.getPort() + "/")
                    .statusCode());
            // The single newline on stdin is the stop request; without the flush it could stay
            // buffered and the child would never stop.
            p.getOutputStream().write('\n');
            p.getOutputStream().flush();
            out = TestSupport.readUntil(p, "Stopped Web Server at");
            assertTrue(out.contains("Stopped Web Server at"), out);
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            // destroy in finally ends the child even when an assertion fails, so no server keeps
            // holding the port.
            p.destroy();
        }
    }
}
