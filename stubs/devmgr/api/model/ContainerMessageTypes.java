package devmgr.api.model;

/**
 * Stand-in for the device manager API model library's ContainerMessageTypes (not served by any registry).
 */
public enum ContainerMessageTypes {
    upgradeDownload, reload, getVersions
}
