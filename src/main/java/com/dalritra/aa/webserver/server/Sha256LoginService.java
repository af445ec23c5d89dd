/*
 * Jetty LoginService that checks a user's credentials against the salted SHA-256 entry in the
 * shared Sha256Configuration. It then builds an identity whose roles come from the entry's
 * remaining comma-separated fields. Legacy role names are expanded into the current role set.
 * Identities are not re-validated, and logout keeps no state.
 */
package com.dalritra.aa.webserver.server;

import com.dalritra.aa.webserver.utils.CryptoUtils;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

public class Sha256LoginService implements LoginService {
    private IdentityService service = new DefaultIdentityService();
    String userFile;
    public Sha256LoginService(String userFile) throws IOException{
        this.userFile=userFile;
    }
    @Override
    public String getName() {
        return "sha256hashrelm";
    }

    @Override
    public synchronized UserIdentity login(String user, Object credentials, ServletRequest servletRequest) {
        Subject subject = new Subject();
        Principal principal = new Principal() {
            @Override
            public String getName() {
                return user;
            }
        };
        // Goes through the factory singleton, so this service's userFile is used only if it is the
        // first to request the configuration.
        String propValue = Sha256ConfigFactory.getConfig(userFile).getProp(user);
        DefaultUserIdentity ret = null;
        // Null credentials are checked as an empty password.
        if (credentials == null) {
            credentials = "";
        }
        if (propValue != null) {
            boolean validPass = CryptoUtils.isValidPass(propValue, credentials);
            String[] split = propValue.split(",");
            if (validPass) {
                Set<String> roles = new HashSet<>();
                // The first comma field is skipped, and each later field is read as a role. For
                // example, "x,admin,storage.ro" gives split length 3 and max 2, so indices 1 and 2
                // are read.
                for (int i = 0, max = split.length - 1; i < max; i++) {
                    String roleString = split[i + 1];
                    // The legacy "admin" role grants root.admin plus all four named roles.
                    if ("admin".equals(roleString)) {
                        roles.add("root.admin");
                        roles.add(Sha256Configuration.STORAGE_ADMIN);
                        roles.add(Sha256Configuration.SECURITY_ADMIN);
                        roles.add(Sha256Configuration.STORAGE_MONITOR);
                        roles.add(Sha256Configuration.SUPPORT_ADMIN);
                    } else if ("storage.ro".equals(roleString)) {
                        roles.add(Sha256Configuration.STORAGE_MONITOR);
                    } else if ("storage.rw".equals(roleString)) {
                        roles.add(Sha256Configuration.STORAGE_MONITOR);
                        roles.add(Sha256Configuration.SUPPORT_ADMIN);
                        roles.add(Sha256Configuration.STORAGE_ADMIN);
                    } else {
                        roles.add(roleString);
                    }
                }
                // A user literally named "admin" always gets root.admin once the password checks
                // out, whatever roles are listed.
                if (user.equals("admin") && !roles.contains("root.admin")) {
                    roles.add("root.admin");
                }

                ret = new DefaultUserIdentity(subject, principal, roles.toArray(new String[roles.size()]));
            }
        }
        // Null both for an unknown user and for a wrong password.
        return ret;
    }

    @Override
    public boolean validate(UserIdentity userIdentity) {
        // Every identity is accepted here without consulting the users file again.
        return true;
    }

    @Override
    public IdentityService getIdentityService() {
        return service;
    }

    @Override
    public void setIdentityService(IdentityService identityService) {
        service=identityService;
    }

    @Override
    public void logout(UserIdentity userIdentity) {

    }

    public void shutdown() {

    }
}
