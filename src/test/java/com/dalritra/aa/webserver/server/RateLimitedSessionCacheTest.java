/*
 * Runs a Jetty server whose session handler uses a RateLimitedSessionCache on a
 * NullSessionDataStore, fills the cache directly through newSession and add with back-dated times,
 * and checks which ids remain once one more session arrives. start must come first in each test,
 * since it creates cache, and stop shuts the shared server after each test. ids probes only a
 * fixed list of ids through doGet, so a session under any other id would go unseen.
 */
package com.dalritra.aa.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The clean up before a new session passes the maximum, with small limits.
 */
class RateLimitedSessionCacheTest {
    private static final long HOUR = 3_600_000;
    private final Server server = new Server();
    private RateLimitedSessionCache cache;

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    private void start(int max, int perUser, int extra) throws Exception {
        ServletContextHandler context = new ServletContextHandler(server, "/devmgr", ServletContextHandler.SESSIONS);
        cache = new RateLimitedSessionCache(context.getSessionHandler(), max, perUser, HOUR, extra);
        cache.setSessionDataStore(new NullSessionDataStore());
        context.getSessionHandler().setSessionCache(cache);
        server.start();
    }

    /** Adds session id of the user, created and last used ago ms before now. */
    private void add(String id, String user, long ago) throws Exception {
        // A max inactive time of -1 means the session never expires by itself, so only the cache's
        // clean-up removes these sessions.
        Session session = cache.newSession(null, id, System.currentTimeMillis() - ago, -1);
        cache.add(id, session);
        session.setAttribute("user", user);
    }

    private Set<String> ids() {
        return Stream.of("a1", "a2", "a3", "a4", "b1", "b2", "c1", "new").filter(id -> cache.doGet(id) != null)
                .collect(Collectors.toSet());
    }

    @Test
    void fullCacheKeepsEachUsersNewestSessionsAndDropsIdleOnes() throws Exception {
        start(6, 2, 1);
        add("a1", "alice", 4000);
        add("a2", "alice", 3000);
        add("a3", "alice", 2000);
        add("a4", "alice", 1000);
        add("b1", "bob", 2 * HOUR);
        add("c1", null, 0);
        assertEquals(Set.of("a1", "a2", "a3", "a4", "b1", "c1"), ids());

        add("new", "carol", 0);
        // The seventh session passes max 6. Alice has four sessions and may keep two, so her
        // oldest, a1 and a2, go. b1 goes for being idle two hours, past HOUR. c1, with no user,
        // stays. That leaves four, below max, so no extra sessions are dropped.
        assertEquals(Set.of("a3", "a4", "c1", "new"), ids());
    }

    @Test
    void stillFullCacheDropsExtraLeastRecentlyUsed() throws Exception {
        start(4, 10, 2);
        add("a1", "alice", 1000);
        add("b1", "bob", 3000);
        add("b2", "bob", 2000);
        add("c1", "carol", 0);
        add("new", "carol", 0);
        // The fifth session passes max 4, no user is over 10 and none is idle, so the extra
        // clean-up drops the 2 least recently used, b1 and b2.
        assertEquals(Set.of("a1", "c1", "new"), ids());
    }
}
