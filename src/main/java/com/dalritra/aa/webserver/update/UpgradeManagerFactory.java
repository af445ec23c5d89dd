/*
 * Holds one process-wide UpgradeManager, which is set through init and then reached with
 * getInstance().getMgr().
 */
package com.dalritra.aa.webserver.update;

public class UpgradeManagerFactory {
    private static UpgradeManagerFactory instance;

    UpgradeManager mgr;

    private UpgradeManagerFactory(UpgradeManager mgr) {
        this.mgr = mgr;
    }

    /**
     * Only the first call stores a manager; later calls are ignored, even when they pass a
     * different argument.
     */
    public static synchronized void init(UpgradeManager mgr) {
        if (instance == null)
            instance = new UpgradeManagerFactory(mgr);
    }

    public static synchronized UpgradeManagerFactory getInstance() {
        // Calling getInstance before init fails here instead of returning null.
        if (instance == null)
            throw new IllegalStateException("Must call init first");
        return instance;
    }

    public UpgradeManager getMgr() {
        return mgr;
    }
}
