/*
 * Holds the system-property keys the web server reads for its settings, plus a helper that turns a
 * property's text into an int with a fallback; everything is static and package-private, and the
 * class cannot be instantiated.
 */
package com.dalritra.aa.webserver.server;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WebServerProperties {
    private static final Logger LOG = LoggerFactory.getLogger(WebServerProperties.class);

    static final String DERBY_SYSTEM_HOME = "derby.system.home";
    static final String STATS_POLL_INTERVAL = "stats.poll.interval";
    static final String AUTO_SUPPORT_FEATURE_PHASE = "auto.support.feature.phase";
    static final String MEL_MAX_RECORDS_CACHED_TO_DISK = "mel.max.records.cached.disk";

    @Deprecated
    static final String WEBSERVER_MAX_THREAD_POOL_SIZE = "webserver.threadpool.max_size";

    static final String WEBSERVER_MAX_THREAD_COUNT = "webserver.max.thread.count";

    static final String REST_API_MAX_BLOCKING_THREAD_POOL_COUNT = "restapi.blocking.pool.max.thread.count";
    static final String REST_API_MAX_BLOCKING_SCHEDULED_POOL_THREAD_COUNT = "restapi.blocking.scheduled.pool.max.thread.count";
    static final String REST_API_MAX_NON_BLOCKING_POOL_THREAD_COUNT = "restapi.nonblocking.pool.max.thread.count";

    private WebServerProperties() {
    }

    /**
     * Returns defaultValue when propertyValue is null or does not parse as a decimal int, and logs
     * a warning only in the parse-failure case. For example "12" gives 12, while "12a" or " 12"
     * (leading space) gives defaultValue.
     */
    static int getInteger(@Nullable String propertyValue, int defaultValue) {
        if (propertyValue != null) {
            try {
                return Integer.parseInt(propertyValue);
            } catch (NumberFormatException e) {
                LOG.warn("Property value not a number", e);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
}
