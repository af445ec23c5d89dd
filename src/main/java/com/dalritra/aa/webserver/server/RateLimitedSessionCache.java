/*
 * Extends Jetty's DefaultSessionCache so that add enforces a size cap through cleanup, and adds
 * bulk operations over the cached sessions: changing every timeout and invalidating by id, user or
 * attribute. Every session is created as a RateLimitedSession by the newSession overrides, which
 * lets data() read its SessionData. All removal goes through invalidate, applied to a list
 * collected first so the session map is not changed while it is streamed.
 */
package com.dalritra.aa.webserver.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.FileSessionDataStore;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.thread.Locker.Lock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory session cache that holds at most a maximum number of sessions. Before a new session
 * would pass the maximum, the cache is cleaned up: each user (session attribute "user") keeps only
 * its newest sessions up to a per-user count, sessions idle longer than the oldest-session age are
 * dropped and, when the cache is still full, the given extra number of least recently used
 * sessions are dropped. Dropped sessions are invalidated, which also removes them from the store.
 * <p>
 * With a {@link RateLimitedFileSessionDataStore}, every stored session is loaded when the cache
 * starts, so sessions that survived a restart are counted and reached by the invalidate methods
 * before their first request.
 */
public class RateLimitedSessionCache extends DefaultSessionCache {
    private static final Logger LOG = LoggerFactory.getLogger(RateLimitedSessionCache.class);

    /** The session attribute naming the user, as WebServer's session listener reads it. */
    private static final String USER_ATTRIBUTE = "user";

    private final int maxSessions;
    private final int maxSessionsPerUser;
    private final long oldestSessionMs;
    private final int oldestSessionsExtra;
    /**
     * Serialises the size check and cleanup of concurrent adds, so two adds reaching the limit do
     * not clean up together.
     */
    private final Object cleanupLock = new Object();

    /**
     * @param handler the session handler of the context
     * @param maxSessions sessions held before a new one triggers a clean up
     * @param maxSessionsPerUser newest sessions each user keeps in a clean up
     * @param oldestSessionMs sessions idle longer than this are dropped in a clean up
     * @param oldestSessionsExtra least recently used sessions dropped when still full
     */
    public RateLimitedSessionCache(SessionHandler handler, int maxSessions, int maxSessionsPerUser,
        long oldestSessionMs, int oldestSessionsExtra) {
        super(handler);
        this.maxSessions = maxSessions;
        this.maxSessionsPerUser = maxSessionsPerUser;
        this.oldestSessionMs = oldestSessionMs;
        this.oldestSessionsExtra = oldestSessionsExtra;
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        // Only the file store subclass exposes its ids; with any other store nothing is preloaded.
        if (_sessionDataStore instanceof RateLimitedFileSessionDataStore) {
            for (String id : ((RateLimitedFileSessionDataStore) _sessionDataStore).getStoredSessionIds()) {
                try {
                    // Each id is loaded into the cache on its own, so one unreadable session is
                    // logged and the rest still load.
                    getAndEnter(id, false);
                } catch (Exception e) {
                    LOG.warn("Unable to load stored session {}", id, e);
                }
            }
            LOG.info("Loaded {} stored sessions", _sessions.size());
        }
    }

    /**
     * Adds a new session, cleaning up first when it would pass the maximum.
     */
    @Override
    public void add(String id, Session session) throws Exception {
        synchronized (cleanupLock) {
            // The check is >=, so with maxSessions 100 and 100 sessions held, the cleanup runs
            // before the 101st is added.
            if (_sessions.size() >= maxSessions) {
                cleanup();
            }
        }
        super.add(id, session);
    }

    private void cleanup() {
        int before = _sessions.size();
        // One now is used for the whole pass; for example, with oldestSessionMs 60000, a session
        // last accessed 100000 ms before it is dropped.
        long now = System.currentTimeMillis();

        // keep each user's newest sessions up to the per-user count
        Map<Object, List<Session>> byUser = new HashMap<>();
        for (Session session : _sessions.values()) {
            // Sessions without a user attribute are not grouped and so are never trimmed by the
            // per-user rule.
            Object user = data(session).getAttribute(USER_ATTRIBUTE);
            if (user != null) {
                byUser.computeIfAbsent(user, u -> new ArrayList<>()).add(session);
            }
        }
        for (List<Session> sessions : byUser.values()) {
            if (sessions.size() > maxSessionsPerUser) {
                // Newest first: with a per-user count of 2 and sessions created at 100, 200 and
                // 300, the sort gives 300, 200, 100 and only the one created at 100 is
                // invalidated.
                sessions.sort(Comparator.comparingLong((Session s) -> data(s).getCreated()).reversed());
                sessions.subList(maxSessionsPerUser, sessions.size()).forEach(this::invalidate);
            }
        }

        // drop sessions idle longer than the oldest-session age
        invalidateMatching(s -> now - data(s).getAccessed() > oldestSessionMs);

        // still full: drop the least recently used
        if (_sessions.size() >= maxSessions) {
            // With oldestSessionsExtra 5, the five sessions accessed longest ago are dropped,
            // oldest access first, whatever their user.
            _sessions.values().stream()
                .sorted(Comparator.comparingLong(s -> data(s).getAccessed()))
                .limit(oldestSessionsExtra)
                .collect(Collectors.toList())
                .forEach(this::invalidate);
        }
        // The count is taken from the map size, so it covers all three steps together.
        LOG.info("Session limit of {} reached, removed {} sessions", maxSessions, before - _sessions.size());
    }

    /**
     * Sets the maximum inactive interval of every session and stores the sessions not in a
     * request, so the store expires them by the new interval.
     *
     * @param seconds the new interval; zero or less: the sessions never expire
     */
    public void updateMaxInactiveIntervalAllSessions(int seconds) {
        for (Session session : _sessions.values()) {
            // The lock is held while the interval is set and the data written, and it is released
            // even when store throws.
            try (Lock lock = session.lock()) {
                if (!session.isValid()) {
                    continue;
                }
                session.setMaxInactiveInterval(seconds);
                if (session.getRequests() <= 0) {
                    // a request in the session stores it when it ends
                    boolean passivating = _sessionDataStore.isPassivating();
                    // For a passivating store, the listeners are told before the write and after
                    // it, matching how the data leaves memory and comes back.
                    if (passivating) {
                        session.willPassivate();
                    }
                    // The id and the session's own data are written straight to the store, not
                    // through the cache.
                    _sessionDataStore.store(session.getId(), data(session));
                    if (passivating) {
                        session.didActivate();
                    }
                }
            } catch (Exception e) {
                LOG.warn("Unable to update the timeout of session {}", session.getId(), e);
            }
        }
    }

    /**
     * Invalidates every session except the one with the given id.
     *
     * @param id the session to keep; null: invalidate all of them
     */
    public void invalidateAllExcept(String id) {
        invalidateMatching(s -> !s.getId().equals(id));
    }

    /**
     * Invalidates every session whose "user" attribute is the given user.
     */
    public void invalidateSessionsByUser(String user) {
        // Objects.equals lets a null user match the sessions that have no user attribute.
        invalidateMatching(s -> Objects.equals(user, data(s).getAttribute(USER_ATTRIBUTE)));
    }

    /**
     * Invalidates every session whose attribute of the given name is one of the values.
     */
    public void invalidateSessionsByMatchingSessionAttribute(String name, Set<String> values) {
        invalidateMatching(s -> {
            Object value = data(s).getAttribute(name);
            // Values are compared by toString, so an attribute stored as a non-String object
            // matches its text form.
            return value != null && values.contains(value.toString());
        });
    }

    @Override
    public Session newSession(HttpServletRequest request, SessionData data) {
        // Every session this cache creates is a RateLimitedSession, which the cast in data relies
        // on.
        return new RateLimitedSession(getSessionHandler(), request, data);
    }

    @Override
    public Session newSession(SessionData data) {
        return new RateLimitedSession(getSessionHandler(), data);
    }

    private static SessionData data(Session session) {
        return ((RateLimitedSession) session).data();
    }

    private void invalidateMatching(Predicate<Session> predicate) {
        _sessions.values().stream().filter(predicate).collect(Collectors.toList()).forEach(this::invalidate);
    }

    private void invalidate(Session session) {
        try {
            // A session already invalidated throws IllegalStateException; it is only logged, so a
            // bulk pass goes on.
            session.invalidate();
        } catch (IllegalStateException e) {
            LOG.debug("Session {} already invalid", session.getId());
        }
    }

    /**
     * A session whose data (user, creation and last access times) the clean up can read.
     */
    private static final class RateLimitedSession extends Session {
        RateLimitedSession(SessionHandler handler, HttpServletRequest request, SessionData data) {
            super(handler, request, data);
        }

        RateLimitedSession(SessionHandler handler, SessionData data) {
            super(handler, data);
        }

        SessionData data() {
            // Exposes the protected getSessionData to the enclosing cache.
            return getSessionData();
        }
    }

    /**
     * The file store of this cache; it tells the cache which sessions it holds.
     */
    public static class RateLimitedFileSessionDataStore extends FileSessionDataStore {
        /**
         * @return the ids of the sessions of this context held in the store directory
         */
        Set<String> getStoredSessionIds() {
            // File names in the store's map are turned back into ids, and the set drops any
            // repeats.
            return _sessionFileMap.values().stream().map(this::getIdFromFilename).collect(Collectors.toSet());
        }
    }
}
