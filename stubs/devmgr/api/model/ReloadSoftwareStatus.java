package devmgr.api.model;

/**
 * Stand-in for the device manager API model library's ReloadSoftwareStatus (not served by any registry).
 */
public enum ReloadSoftwareStatus {
    success, error
}
