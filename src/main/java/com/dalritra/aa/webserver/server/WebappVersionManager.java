/*
 * Keeps a process-wide registry through one shared instance. It maps each web application's
 * context path, stored without its leading slash, to metadata holding that context and the version
 * from a version.properties file. Deployed Jetty contexts are read from their WEB-INF directory on
 * disk. WAR files are read from the WEB-INF/version.properties entry inside the archive. Both feed
 * the same map. Separately, a static method compares two version strings by their build number.
 */
package com.dalritra.aa.webserver.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebappVersionManager {
    /**
     * Created eagerly at class load; the private constructor makes getInstance the only way to
     * reach the registry.
     */
    private static WebappVersionManager ourInstance = new WebappVersionManager();

    public static WebappVersionManager getInstance() {
        return ourInstance;
    }

    /**
     * Keyed by context path with one leading slash removed, so "/devmgr" and "devmgr" share an
     * entry; a later registration for the same key replaces the earlier one.
     */
    private final Map<String, WebContextMetaData> contextToMetadataMap = new HashMap<>();

    private WebappVersionManager() {
    }

    public void registerContext(WebAppContext context) {
        String contextPath = context.getContextPath();
        WebContextMetaData data = new WebContextMetaData();
        // A missing or unreadable version file, or any other failure while reaching WEB-INF, still
        // registers the context, just without a version.
        try {
            Resource webInf = context.getWebInf();
            if (webInf != null) {
                File f = new File(webInf.getFile(), "version.properties");
                String version;
                try {
                    try (FileInputStream in = new FileInputStream(f)) {
                        version = fetchVersionFromProperties(in);
                    }
                } catch (IOException e) {
                    version = null;
                }
                data.setVersion(version);
            }
        } catch (Exception e) {

        }
        // Only one leading slash is stripped, so a context path of "/" becomes the empty key.
        if (contextPath.startsWith("/")) {
            contextPath = contextPath.substring(1);
        }
        data.setContext(contextPath);
        contextToMetadataMap.put(contextPath, data);
    }

    /**
     * Returns a copy, so callers can iterate or change it without touching the registry.
     */
    public Collection<WebContextMetaData> getRegisteredContexts() {
        return new ArrayList<>(contextToMetadataMap.values());
    }

    public void registerWar(String contextPath, File warFile) {
        WebContextMetaData data = fetchWebContextMetaData(contextPath, warFile);
        contextToMetadataMap.put(data.getContext(), data);
    }

    /**
     * Derives the context by dropping the last four characters of the file name, for example
     * "devmgr.war" gives "devmgr"; a name shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    public static WebContextMetaData fetchWebContextMetaData(File warFile) {
        String context = warFile.getName().substring(0, warFile.getName().length() - 4);
        return fetchWebContextMetaData(context, warFile);
    }

    public static WebContextMetaData fetchWebContextMetaData(String contextPath, File warFile) {
        WebContextMetaData data = new WebContextMetaData();
        // Errors opening or reading the archive are printed, and the metadata is still returned
        // with its context set and no version.
        try {
            try (ZipFile zip = new ZipFile(warFile)) {
                ZipEntry entry = zip.getEntry("WEB-INF/version.properties");
                if (entry != null) {
                    String version;
                    try {
                        try (InputStream in = zip.getInputStream(entry)) {
                            version = fetchVersionFromProperties(in);
                        }
                    } catch (IOException e) {
                        version = null;
                    }
                    data.setVersion(version);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (contextPath.startsWith("/")) {
            contextPath = contextPath.substring(1);
        }
        data.setContext(contextPath);
        return data;
    }

    /**
     * Returns the value of the "version" key, or null when there is no such key; the caller owns
     * and closes the stream.
     */
    public static String fetchVersionFromProperties(InputStream in) throws IOException {
        Properties updateProps = new Properties();
        updateProps.load(in);
        return updateProps.getProperty("version");
    }

    /*
     * Expected version string in the form:
     * a.b.c.d
     * Where:
     * a: Major version number
     * b: Minor version number
     * c: Platform type number
     * d: Build number (Or "dev", which is treated as build number 999)
     *
     * This method assumes that ver1 and ver2 are not null.
     *
     * returns:
     * 1: ver1 has the higher build number.
     * 0: ver1 and ver2 have the same build number.
     * -1: ver1 has the lower build number.
     * If the version number is not in the correct format, or the major or minor version does not match,
     * an IllegalStateException will be thrown
     */
    public static int compareVersionsBasedOnBuildNumber(String ver1, String ver2, boolean suppressPlatformData)
            throws IllegalStateException {
        String parts1[] = ver1.split("\\.");
        String parts2[] = ver2.split("\\.");
        // Both strings must split into exactly four dot-separated parts; "11.50" against "11.50"
        // fails the length check even though they match.
        if (parts1.length != parts2.length) {
            throw new IllegalStateException("Mismatch version types");
        }
        if (parts1.length != 4) {
            throw new IllegalStateException("Invalid Version number length");
        }

        for (int i = 0; i < parts1.length; ++i) {
            if (parts1[i] == null || parts2[i] == null) {
                throw new IllegalStateException("Invalid version section");
            }
        }
        if (!parts1[0].equals(parts2[0])) {
            throw new IllegalStateException("Mismatch on major version");
        }
        if (!parts1[1].equals(parts2[1])) {
            throw new IllegalStateException("Mismatch on minor version");
        }
        // Verify that the platform type is the same
        if (!suppressPlatformData) {
            if (!parts1[2].equals(parts2[2])) {
                throw new IllegalStateException("Mismatch on plaform version");
            }
        }

        // Worked example: "11.50.0.dev" against "11.50.0.1234" compares 999 with 1234 and returns
        // -1; Integer.compareTo yields exactly -1, 0 or 1.
        try {
            Integer buildNum1 = "dev".equals(parts1[3]) ? 999 : Integer.parseInt(parts1[3]);
            Integer buildNum2 = "dev".equals(parts2[3]) ? 999 : Integer.parseInt(parts2[3]);
            return buildNum1.compareTo(buildNum2);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid build number");
        }
    }

    /**
     * Expects the key without a leading slash, as it is stored; returns null for a context that
     * was never registered.
     */
    public WebContextMetaData getContextData(String contextPath) {
        return contextToMetadataMap.get(contextPath);
    }
}
