/*
 * Serves one servlet for the session tests and gives them helpers: webapp writes its web.xml under
 * the devmgr folder, call fetches its answer over HTTP, and await polls until a condition holds.
 * Tests read the printed id, user and timeout to see whether a session survived.
 */
package com.dalritra.aa.webserver.server;

import com.dalritra.aa.webserver.TestSupport;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpClient;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The devmgr webapp of the session tests: ?user=u[&amp;idx=i] makes a session for user u (with
 * samlSessionIndex i); every call answers "id user maxInactiveInterval", or "none" without a session.
 */
public class SessionServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String user = req.getParameter("user");
        // Without a user parameter, getSession(false) returns null rather than creating a session,
        // so such a call answers none.
        HttpSession session = req.getSession(user != null);
        if (user != null) {
            session.setAttribute("user", user);
            // A missing idx gives null, and setting an attribute to null removes it under the
            // Servlet API.
            session.setAttribute("samlSessionIndex", req.getParameter("idx"));
        }
        // getMaxInactiveInterval is in seconds.
        resp.getWriter().print(session == null ? "none"
                : session.getId() + " " + session.getAttribute("user") + " " + session.getMaxInactiveInterval());
    }

    /** Writes the devmgr webapp under base/data/webapps. */
    static void webapp(File base) throws IOException {
        TestSupport.webapp(new File(base, "data/webapps/devmgr"), "WEB-INF/web.xml", TestSupport.webXml(
                "<servlet><servlet-name>s</servlet-name><servlet-class>" + SessionServlet.class.getName()
                + "</servlet-class></servlet><servlet-mapping><servlet-name>s</servlet-name>"
                + "<url-pattern>/s</url-pattern></servlet-mapping>"));
    }

    /** The answer of /devmgr/s on the HTTP port, with name, value header pairs. */
    static String call(HttpClient client, WSConfig config, String query, String... headers) throws Exception {
        return TestSupport.get(client, "http://localhost:" + config.getPort() + "/devmgr/s" + query, headers).body();
    }

    /** Waits up to 20 s for the condition. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // Checks first, then sleeps 100 ms after each false answer until the deadline passes; an
        // exception from the condition ends the wait at once.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }
}
