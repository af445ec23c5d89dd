package devmgr.api.model;

/**
 * Stand-in for the device manager API model library's UpgradeDownloadStatus (not served by any registry).
 */
public enum UpgradeDownloadStatus {
    started, alreadyRunning, success, error
}
