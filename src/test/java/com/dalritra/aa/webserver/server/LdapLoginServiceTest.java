/*
 * Logs users in through a DomainLoginService holding one LdapLoginService, against an in-memory
 * directory started by LdapFixture. Six domains are loaded from XML and differ in their version,
 * role mechanism and extra settings. roles turns each login into the sorted set of probed roles
 * the user holds, or null on failure, so each assertion compares one bracketed string. setUp
 * writes the config under target before the service is built on that same folder, so it must
 * finish first.
 */
package com.dalritra.aa.webserver.server;

import static com.dalritra.aa.webserver.LdapFixture.READER;
import static com.dalritra.aa.webserver.LdapFixture.domain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalritra.aa.webserver.LdapFixture;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jetty.server.UserIdentity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logins through DomainLoginService and LdapLoginService against an in-memory LDAP server. */
class LdapLoginServiceTest {
    /**
     * The sorted role string, as roles builds it, for a user in the admin groups.
     */
    private static final String ADMIN = "[storage.admin, storage.monitor, support.admin]";
    private static InMemoryDirectoryServer ds;
    private static DomainLoginService service = new DomainLoginService();

    @BeforeAll
    static void setUp() throws Exception {
        ds = LdapFixture.start();
        // example adds a reader, uid as the user attribute and security as default roles; bind has
        // no extra settings; mixed lists Alice locally with security.admin; file lists bob with
        // admin and defaults to monitor.
        String xml = "<ldap version=\"1\">"
                + domain(ds, "example", "3", "ldap_only", READER + "<userattribute>uid</userattribute>"
                        + "<defaultroles>security</defaultroles>")
                + domain(ds, "bind", "1", "ldap_only", "")
                + domain(ds, "mixed", "1", "mixed", READER + "<user roles=\"security.admin\">Alice</user>")
                + domain(ds, "file", "1", "file_only", "<user roles=\"admin\">bob</user><defaultroles>monitor"
                        + "</defaultroles>")
                + domain(ds, "default", "1", "default_role", "<defaultroles>ro</defaultroles>")
                + domain(ds, "flat", "1", "default_role", "<defaultroles>ro</defaultroles>")
                        .replace("<loginbase>uid=%s,ou=people,", "<loginbase>uid=%s,")
                + "</ldap>";
        File dir = new File("target");
        // The config is loaded for target before an LdapLoginService is made on the same folder.
        LdapConfigFactory.getConfig(dir, true)
                .loadDataFromXmlStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        service.addDomainService(new LdapLoginService(dir), "netapp_ldap_id");
    }

    @AfterAll
    static void tearDown() {
        ds.shutDown(true);
    }

    /** The roles of the login, or null when it fails. */
    private static String roles(String user, String password) {
        UserIdentity identity = service.login(user, password, null);
        if (identity == null) {
            return null;
        }
        // TreeSet sorts the roles, so the string is, for example, [storage.admin, storage.monitor,
        // support.admin] whatever order they were probed in.
        Set<String> roles = new TreeSet<>();
        // Only these six roles are probed, and any other role a user holds does not show.
        for (String role : new String[] {"storage.monitor", "storage.admin", "support.admin", "security.admin",
            "storage.ro", "storage.rw"}) {
            if (identity.isUserInRole(role, null)) {
                roles.add(role);
            }
        }
        return roles.toString();
    }

    @Test
    void version3SearchesBindsAndMapsGroups() {
        assertEquals(ADMIN, roles("alice@example", "alicepw"));
        // The domain name matches without regard to case.
        assertEquals("[storage.monitor]", roles("bob@EXAMPLE", "bobpw"));
        assertEquals("[security.admin]", roles("carol@example", "carolpw"));
        assertNull(roles("alice@example", "bobpw"));
        assertNull(roles("nobody@example", "alicepw"));
        assertNull(roles("alice@unknown", "alicepw"));
        assertNull(roles("alice", "alicepw"), "several domains and none named");
    }

    @Test
    void bindThroughLoginBaseUnderEachRoleMechanism() {
        assertEquals(ADMIN, roles("alice@bind", "alicepw"));
        assertEquals("[storage.monitor]", roles("bob@bind", "bobpw"));
        assertNull(roles("carol@bind", "carolpw"), "no group and no default role");
        assertNull(roles("alice@bind", "wrong"));

        assertEquals("[security.admin]", roles("alice@mixed", "alicepw"));
        assertEquals("[storage.monitor]", roles("bob@mixed", "bobpw"));

        assertEquals("[storage.admin]", roles("bob@file", "bobpw"));
        // carol is not listed in the file, so she gets the domain's default monitor role.
        assertEquals("[storage.monitor]", roles("carol@file", "carolpw"));
        assertNull(roles("carol@file", "alicepw"));

        assertEquals("[storage.monitor]", roles("alice@default", "alicepw"));
        // An empty password is refused even though default roles would apply.
        assertNull(roles("alice@default", ""));
    }

    @Test
    void userNamesAreEscaped() {
        // A wildcard in the name must not match alice in the search filter.
        assertNull(roles("ali*@example", "alicepw"));
        // A comma in the name must not change the bind DN built under flat.
        assertNull(roles("alice,ou=people@flat", "alicepw"));
    }
}
