/*
 * Runs the LdapTest command-line tool in child JVMs against one in-memory LDAP server shared by
 * the whole class, and checks its principal and role lines, its failed-login messages and its
 * usage exit. setUp writes two things into the folder every child runs in: an ldap.xml with two
 * domains, example and other, both on that same server, and a users.properties file. tearDown
 * stops the server.
 */
package com.dalritra.aa.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The LdapTest command-line tool, run in a child JVM against an in-memory LDAP server. */
class LdapTestToolTest {
    private static InMemoryDirectoryServer ds;
    private static File dir;
    private static String xml;

    @BeforeAll
    static void setUp() throws Exception {
        ds = LdapFixture.start();
        dir = TestSupport.newDir("ldaptool");
        xml = new File(dir, "ldap.xml").getPath();
        Files.write(new File(xml).toPath(), ("<ldap version=\"3\">" + LdapFixture.domain(ds, "example", "3", "ldap_only",
                "") + LdapFixture.domain(ds, "other", "3", "ldap_only", "") + "</ldap>")
                .getBytes(StandardCharsets.UTF_8));
        // The local user dave is reached through -usersfile with a relative name, which resolves
        // because run starts each child in dir.
        Files.write(new File(dir, "users.properties").toPath(), "dave=davepw,storage.admin\n".getBytes());
    }

    @AfterAll
    static void tearDown() {
        ds.shutDown(true);
    }

    private static TestSupport.Result run(String... args) throws Exception {
        // Every child gets dir as its working folder, so the relative file names above resolve
        // there.
        return TestSupport.run(dir, "com.dalritra.aa.webserver.LdapTest", args);
    }

    @Test
    void logsInAndPrintsRoles() throws Exception {
        String out = run("-file", xml, "-user", "alice@example", "-password", "alicepw").out();
        assertTrue(out.contains("User Logged in\nPrincipal: alice\n"), out);
        // alice is in cn=admins, mapped to rw by the domain element, and for her the tool prints
        // admin true and both storage roles false.
        assertTrue(out.contains("Role: storage.rw: false\nRole: storage.ro: false\nRole: admin: true"), out);

        out = run("-file", xml, "-domain", "example", "-user", "bob", "-password", "bobpw").out();
        assertTrue(out.contains("User Logged in") && out.contains("Role: admin: false"), out);

        out = run("-file", xml, "-usersfile", "users.properties", "-user", "dave@local", "-password", "davepw").out();
        assertTrue(out.contains("Principal: dave\n") && out.contains("Role: admin: true"), out);
    }

    @Test
    void reportsFailedLogin() throws Exception {
        String out = run("-file", xml, "-user", "alice@example", "-password", "wrong").out();
        assertTrue(out.contains("User Login Failed for User:alice@example"), out);
        // With two domains configured and neither -domain nor an @domain suffix, bob's login fails
        // even with his right password.
        out = run("-file", xml, "-user", "bob", "-password", "bobpw").out();
        assertTrue(out.contains("User Login Failed for User:bob"), "two domains, none named: " + out);
    }

    @Test
    void missingPasswordPrintsUsage() throws Exception {
        TestSupport.Result result = run("-file", xml, "-user", "alice");
        // Leaving out -password makes the tool print its usage and exit with 1.
        assertEquals(1, result.exit());
        assertTrue(result.out().contains("Usage: LdapTest -file <ldap.xml>"), result.out());
    }
}
