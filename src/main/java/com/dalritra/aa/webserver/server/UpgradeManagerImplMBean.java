/*
 * Management view used to start update downloads, watch their progress and read the settings.
 */
package com.dalritra.aa.webserver.server;

public interface UpgradeManagerImplMBean {
    public void downloadUpdates(boolean skipVersionCheck) throws Exception;

    public String getUrl();
    public boolean isDownloadRunning();
    public String getAppKey();
}
