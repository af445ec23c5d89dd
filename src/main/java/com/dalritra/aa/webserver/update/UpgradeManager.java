/*
 * Declares two operations: downloadUpdates, which takes a force flag and may throw, and
 * isDownloadRunning.
 */
package com.dalritra.aa.webserver.update;

public interface UpgradeManager {
    void downloadUpdates(boolean force) throws Exception;
    boolean isDownloadRunning();
}
