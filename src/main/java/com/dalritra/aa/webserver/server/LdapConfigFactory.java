/*
 * Creates the shared LdapConfig lazily on first request and hands the same object to every caller
 * under the class lock.
 */
package com.dalritra.aa.webserver.server;

import java.io.File;

/**
 * Holds the one LdapConfig of the JVM, which LdapLoginService reads at each login.
 */
public class LdapConfigFactory {
    private static LdapConfig CONFIG;

    /**
     * workingDir is not read: callers load the configuration files of their working directory
     * into the returned object.
     */
    public static synchronized LdapConfig getConfig(File workingDir) {
        return getConfig(workingDir, false);
    }

    /**
     * @param fresh true replaces the shared configuration with a new, empty one, as a tool run
     *        loading its own file needs
     */
    public static synchronized LdapConfig getConfig(File workingDir, boolean fresh) {
        if (CONFIG == null || fresh) {
            // Objects handed out earlier keep the old configuration; only later calls see the new
            // one.
            CONFIG = new LdapConfig();
        }
        return CONFIG;
    }
}
