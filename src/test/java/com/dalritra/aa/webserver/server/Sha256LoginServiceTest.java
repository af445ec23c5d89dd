/*
 * Writes a users file with four entries, logs each one in through Sha256LoginService and collects
 * which of the ALL role names the identity holds. The expected sets show that admin grants five
 * roles, storage.ro only storage.monitor, and storage.rw three. A wrong password or an unknown
 * user gets null from login.
 */
package com.dalritra.aa.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalritra.aa.webserver.TestSupport;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.UserIdentity;
import org.junit.jupiter.api.Test;

/**
 * The roles a users-file entry grants on login.
 */
class Sha256LoginServiceTest {
    private static final Set<String> ALL = Set.of("root.admin", "storage.admin", "security.admin", "storage.monitor",
            "support.admin", "custom");

    /**
     * Only names in ALL are probed, so a granted role outside it is never reported.
     */
    private static Set<String> roles(UserIdentity identity) {
        return ALL.stream().filter(r -> identity.isUserInRole(r, null)).collect(Collectors.toSet());
    }

    @Test
    void rolesAreExpanded() throws Exception {
        File users = new File(TestSupport.webapp(TestSupport.newDir("sha256"), "users.properties",
                "boss=pw,admin\nro=pw,storage.ro\nrw=pw,storage.rw\nadmin=pw,custom\n"), "users.properties");
        Sha256LoginService service = new Sha256LoginService(users.getAbsolutePath());

        assertEquals(Set.of("root.admin", "storage.admin", "security.admin", "storage.monitor", "support.admin"),
                roles(service.login("boss", "pw", null)));
        assertEquals(Set.of("storage.monitor"), roles(service.login("ro", "pw", null)));
        assertEquals(Set.of("storage.admin", "storage.monitor", "support.admin"),
                roles(service.login("rw", "pw", null)));
        // the user admin always has root.admin
        assertEquals(Set.of("custom", "root.admin"), roles(service.login("admin", "pw", null)));
        assertNull(service.login("rw", "wrong", null));
        assertNull(service.login("nobody", "pw", null));
    }
}
