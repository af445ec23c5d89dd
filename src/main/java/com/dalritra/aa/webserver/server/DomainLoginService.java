/*
 * Routes Jetty logins by the domain after the last '@' of the user name. login looks the domain up
 * in the map filled by addDomainService and, on a hit, asks only that service with the bare name;
 * otherwise it tries a snapshot from services() in order. validate and logout go to every service
 * in that snapshot, and the map and the default are shared under the object's lock.
 */
package com.dalritra.aa.webserver.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses the login service for a user name of the form name@domain. A domain registered here
 * gets the bare name; any other name, with its domain kept (LdapLoginService picks its LDAP
 * domain from it), goes to each registered service in the order added and then to the default
 * one, and the first identity returned wins.
 */
public class DomainLoginService implements LoginService {
    private static final Logger LOG = LoggerFactory.getLogger(DomainLoginService.class);

    /** Lower-cased domain name to service, in the order added. */
    private final Map<String, LoginService> domainServices = new LinkedHashMap<>();
    private LoginService defaultService;
    /**
     * Starts as Jetty's DefaultIdentityService until setIdentityService replaces it.
     */
    private IdentityService identityService = new DefaultIdentityService();

    public synchronized void addDomainService(LoginService service, String domain) {
        domainServices.put(domain.toLowerCase(Locale.ROOT), service);
    }

    public synchronized void addDefaultService(LoginService service) {
        defaultService = service;
    }

    /**
     * @return the part before the last '@', or the whole name when there is none
     */
    public static String extractUid(String user) {
        // Splitting at the last '@' lets a name hold '@' itself: "a@b@example" gives uid "a@b" and
        // domain "example".
        int at = user == null ? -1 : user.lastIndexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    /**
     * @return the part after the last '@', or null when there is none
     */
    public static String extractDomain(String user) {
        int at = user == null ? -1 : user.lastIndexOf('@');
        return at < 0 ? null : user.substring(at + 1);
    }

    private synchronized List<LoginService> services() {
        // A copy made under the lock, so callers iterate it without holding the lock while
        // services are added.
        List<LoginService> services = new ArrayList<>(domainServices.values());
        if (defaultService != null) {
            services.add(defaultService);
        }
        return services;
    }

    @Override
    public String getName() {
        return "domainrealm";
    }

    @Override
    public UserIdentity login(String username, Object credentials, ServletRequest request) {
        if (username == null) {
            return null;
        }
        String domain = extractDomain(username);
        LoginService service;
        synchronized (this) {
            // The domain is trimmed and lower-cased to match the keys addDomainService stores, so
            // "bob@Example " finds the service added for "example".
            service = domain == null ? null : domainServices.get(domain.trim().toLowerCase(Locale.ROOT));
        }
        if (service != null) {
            // A registered domain gets only its own service; when that returns null, no other
            // service is tried.
            return service.login(extractUid(username), credentials, request);
        }
        for (LoginService s : services()) {
            UserIdentity identity = s.login(username, credentials, request);
            if (identity != null) {
                return identity;
            }
        }
        LOG.debug("No login service accepted '{}'", username);
        return null;
    }

    @Override
    public boolean validate(UserIdentity user) {
        // True when any registered or default service accepts the identity; false when none are
        // set.
        return services().stream().anyMatch(s -> s.validate(user));
    }

    @Override
    public IdentityService getIdentityService() {
        return identityService;
    }

    @Override
    public void setIdentityService(IdentityService service) {
        identityService = service;
    }

    @Override
    public void logout(UserIdentity user) {
        services().forEach(s -> s.logout(user));
    }
}
