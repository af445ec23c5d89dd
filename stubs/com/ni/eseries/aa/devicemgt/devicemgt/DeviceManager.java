/*
 * Keeps added requests in an insertion-ordered map keyed by request id, and logs each add and
 * remove.
 */
package com.ni.eseries.aa.devicemgt.devicemgt;

import com.ni.eseries.aa.devicemgt.model.StorageSystemCreateRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the device manager of the /devmgr webapp (the maker's other program): keeps the
 * arrays added and removed in memory and logs each call. EMWLaunchWrapper finds addStorageSystem
 * with getDeclaredMethod, so it is declared here, and removeStorageDevice with getMethod.
 */
public class DeviceManager {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceManager.class);

    private final Map<String, StorageSystemCreateRequest> storageSystems = new LinkedHashMap<>();

    /** Adds or replaces the array with the request's id. */
    public synchronized void addStorageSystem(StorageSystemCreateRequest request) {
        storageSystems.put(request.id, request);
        LOG.info("Stand-in device manager: added storage system {} at {}", request.id,
                request.getControllerAddresses());
    }

    /** Removes the array with this id; an unknown id is logged and ignored. */
    public synchronized boolean removeStorageDevice(String id) {
        boolean removed = storageSystems.remove(id) != null;
        LOG.info("Stand-in device manager: {} storage system {}", removed ? "removed" : "did not know", id);
        return removed;
    }
}
