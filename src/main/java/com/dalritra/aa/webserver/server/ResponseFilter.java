/*
 * Adds security headers to every HTTP response, then any configured custom headers whose base path
 * matches the request URI, before passing the request down the filter chain. setResponseHeaders
 * can replace the custom header list at any time from any thread. Each request reads whichever
 * list is current when it starts. If adding headers fails, the error is logged and the request is
 * still served.
 */
package com.dalritra.aa.webserver.server;

import devmgr.api.model.settings.HttpResponseHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(ResponseFilter.class);
    /**
     * Volatile so a list replaced by setResponseHeaders is seen by request threads without
     * locking. Null means no custom headers.
     */
    private static volatile List<HttpResponseHeader> responseHeaders;
    
    public static synchronized void setResponseHeaders(List<HttpResponseHeader> responseHeaders) {
        // The caller's list is copied, so later changes the caller makes to it do not reach
        // requests in flight.
        ResponseFilter.responseHeaders = responseHeaders != null ? new ArrayList<>(responseHeaders) : null;
    }
    
    @Override
    public void init(FilterConfig filterConfig) { }

    @Override
    public void destroy() { }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        // Header errors are caught here so that a bad custom entry cannot stop the request from
        // reaching the rest of the chain.
        try {
            if (request instanceof HttpServletRequest
                && response instanceof HttpServletResponse) {
                addHeaders((HttpServletRequest) request, (HttpServletResponse) response);
            }
        } catch (Exception e) {
            LOG.error("Failed to add response headers.",e);
        }

        chain.doFilter(request, response);
    }
    private void addHeaders(HttpServletRequest request, HttpServletResponse response) {
        // The volatile field is read once, so one request uses a single list even if
        // setResponseHeaders swaps it mid-loop.
        List<HttpResponseHeader> responseHeaders = ResponseFilter.responseHeaders;
        // Always add these headers
        response.setHeader("X-Frame-Options", "SAMEORIGIN");
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("X-XSS-Protection", "1; mode=block");
        // HSTS is sent only over secure connections.
        if (request.isSecure()) {
            response.setHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
        }
        //Add any custom headers
        if (responseHeaders != null && !responseHeaders.isEmpty()) {
            for (HttpResponseHeader responseHeader : responseHeaders) {
                if (responseHeader != null) {
                    // A null base path becomes "" and then "/", which matches every request.
                    String baseUrlPath = StringUtil.nonNull(responseHeader.getBaseUrlPath());
                    String value = responseHeader.getValue();
                    String uri = request.getRequestURI();
                    if (!baseUrlPath.startsWith("/")) {
                        baseUrlPath = "/" + baseUrlPath;
                    }
                    // An empty configured value is passed to setHeader as null instead of as an
                    // empty string.
                    if (value != null && value.isEmpty()) {
                        value = null;
                    }
                    // Matching is a plain prefix test on the URI. For example, "api" is normalized
                    // to "/api", which matches "/api/v1" and also "/apidocs".
                    if (baseUrlPath.length() == 1 || uri.startsWith(baseUrlPath)) {
                        // If getHeader() returns null, this line throws. doFilter catches the
                        // exception, and the remaining entries are skipped for this request.
                        response.setHeader(responseHeader.getHeader().toString(), value);
                    }
                }
            }
        }
    }
}
