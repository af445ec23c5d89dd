package devmgr.api.model.settings;

/**
 * Stand-in for the device manager API model library's HttpResponseHeader (not served by any
 * registry): one header, its value and the base URL path it applies to.
 */
public class HttpResponseHeader {
    private String header;
    private String value;
    private String baseUrlPath;

    public String getHeader() {
        return header;
    }

    public String getValue() {
        return value;
    }

    public String getBaseUrlPath() {
        return baseUrlPath;
    }
}
