/*
 * Sets one fixed response header on each HTTP response, using a name and value read from the
 * filter's init parameters. It then passes control down the chain.
 */
package com.dalritra.aa.webserver.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.StringUtil;

public class ResponseHeaderFilter implements Filter {
    private String fieldName;
    private String fieldValue;

    @Override
    public void init(FilterConfig filterConfig) {
        // A missing fieldName becomes "", which turns the filter into a pass-through in doFilter.
        fieldName = StringUtil.nonNull(filterConfig.getInitParameter("fieldName"));
        fieldValue = filterConfig.getInitParameter("fieldValue");
        // An empty or missing fieldValue is stored as null and passed to setHeader that way.
        fieldValue = fieldValue == null ? null : fieldValue.isEmpty() ? null : fieldValue;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        if (response instanceof HttpServletResponse) {
            // init must have run first, or fieldName is still null and this check throws.
            if (!fieldName.isEmpty()) {
                HttpServletResponse httpResponse = (HttpServletResponse) response;
                httpResponse.setHeader(fieldName, fieldValue);
            }
        }
        filterChain.doFilter(request, response);
    }
}
