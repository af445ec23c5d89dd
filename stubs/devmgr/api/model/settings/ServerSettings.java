package devmgr.api.model.settings;

import java.util.List;

/**
 * Stand-in for the device manager API model library's server settings (not served by any
 * registry): the response headers the web server adds.
 */
public class ServerSettings {
    private List<HttpResponseHeader> httpResponseHeaders;

    public List<HttpResponseHeader> getHttpResponseHeaders() {
        return httpResponseHeaders;
    }
}
