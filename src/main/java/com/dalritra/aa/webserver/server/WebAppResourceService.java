/*
 * Jetty ResourceService that changes only how directory requests are handled. When directory
 * listing is not allowed, it logs the request URI at warn level and replies 404 Not Found instead
 * of calling the base class. When listing is allowed, the base class sends the directory as usual.
 */
package com.dalritra.aa.webserver.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.util.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAppResourceService extends ResourceService {
    private static final Logger LOG = LoggerFactory.getLogger(WebAppResourceService.class);

    @Override
    protected void sendDirectory(HttpServletRequest request,
                                 HttpServletResponse response,
                                 Resource resource,
                                 String pathInContext) throws IOException {
        // The 404 makes a directory with listing turned off answer like a path that does not
        // exist.
        if (!isDirAllowed()) {
            LOG.warn("Directory resource request, uri: {}",
                     request.getRequestURI());
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            super.sendDirectory(request, response, resource, pathInContext);
        }
    }
}
