/*
 * Plain holder for one storage array's name, WWN and the addresses of its two controllers, used
 * when the launcher writes array data or registers arrays with the device manager.
 */
package com.dalritra.aa.webserver.server.emwintegration;

public class ConfiguredArray {
    private String arrayName;
    private String arrayWWN;
    private String ctlAIP;
    private String ctlBIP;

    public String getArrayName() {
        return arrayName;
    }

    public void setArrayName(String arrayName) {
        this.arrayName = arrayName;
    }

    public String getArrayWWN() {
        return arrayWWN;
    }

    public void setArrayWWN(String arrayWWN) {
        // Stores the WWN upper-cased, which removeDevice relies on; a null argument throws
        // NullPointerException.
        this.arrayWWN = arrayWWN.toUpperCase();
    }

    public String getCtlAIP() {
        return ctlAIP;
    }

    public void setCtlAIP(String ctlAIP) {
        this.ctlAIP = ctlAIP;
    }

    public String getCtlBIP() {
        return ctlBIP;
    }

    public void setCtlBIP(String ctlBIP) {
        this.ctlBIP = ctlBIP;
    }


}
