package com.ni.eseries.aa.devicemgt.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device manager webapp's StorageSystemCreateRequest (the /devmgr webapp is the
 * maker's other program): the controller addresses and id of an array to add, as
 * EMWLaunchWrapper builds it by reflection.
 */
public class StorageSystemCreateRequest {
    /** The array id; EMWLaunchWrapper sets it to the WWN. */
    public String id;
    private final List<String> controllerAddresses;

    public StorageSystemCreateRequest(List<String> controllerAddresses, String password, String wwn) {
        this.controllerAddresses = new ArrayList<>(controllerAddresses);
    }

    public List<String> getControllerAddresses() {
        return controllerAddresses;
    }
}
