/*
 * Plain holder for a web context name and a version string; both start null and are set on their
 * own through the setters, with no checks.
 */
package com.dalritra.aa.webserver.server;

/**
 * A web context name, without its leading slash, and the version from its
 * WEB-INF/version.properties.
 */
public class WebContextMetaData {
    private String context;
    private String version;

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
