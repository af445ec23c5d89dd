/*
 * Jetty DefaultServlet whose no-argument form serves content through WebAppResourceService; the
 * other constructor accepts any ResourceService.
 */
package com.dalritra.aa.webserver.server;

import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.servlet.DefaultServlet;

public class WebAppDefaultServlet extends DefaultServlet {


    public WebAppDefaultServlet() {
        super(new WebAppResourceService());
    }

    public WebAppDefaultServlet(ResourceService service) {
        super(service);
    }

}
