package com.ni.eseries.aa.devicemgt.devicemgt;

/**
 * Stand-in for the device manager factory of the /devmgr webapp (the maker's other program): one
 * in-memory DeviceManager per class loader, reached by EMWLaunchWrapper through
 * getInstance().getDeviceManager().
 */
public final class DeviceManagerFactory {
    private static final DeviceManagerFactory INSTANCE = new DeviceManagerFactory();

    private final DeviceManager deviceManager = new DeviceManager();

    private DeviceManagerFactory() {
    }

    public static DeviceManagerFactory getInstance() {
        return INSTANCE;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }
}
