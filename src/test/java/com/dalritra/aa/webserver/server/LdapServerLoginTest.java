/*
 * Starts a server with userauth ldap whose webapp needs storage.admin, backed by an LDAP domain
 * from ldap.json and a local users.properties. ldapJson builds a version 3 config that maps
 * members of one group to storage.admin. The test logs in over basic auth, then rewrites ldap.json
 * to map a different group, publishes ldapreload and polls until the new mapping takes effect.
 */
package com.dalritra.aa.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalritra.aa.webserver.LdapFixture;
import com.dalritra.aa.webserver.TestSupport;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.net.http.HttpClient;

import javax.jms.Connection;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

/**
 * userauth ldap: a webapp admitting an LDAP user and a local users-file user, and the ldapreload
 * topic picking up a changed ldap.json.
 */
class LdapServerLoginTest {

    private static String ldapJson(InMemoryDirectoryServer ds, String adminGroup) {
        // groupRegex matches any memberOf value that starts with cn=<group>: with admins,
        // cn=admins,ou=groups,… matches.
        return "{\"version\":\"3\",\"domains\":[{\"names\":[\"example\"],\"url\":\"" + LdapFixture.url(ds)
                + "\",\"searchBase\":\"" + LdapFixture.PEOPLE + "\",\"userAttribute\":\"uid\","
                + "\"groupAttributes\":[\"memberOf\"],\"roleMappings\":[{\"groupRegex\":\"cn=" + adminGroup
                + ",.*\",\"roles\":[\"storage.admin\"]}]}]}";
    }

    @Test
    void ldapAndLocalUsersLogInAndLdapReloads() throws Exception {
        InMemoryDirectoryServer ds = LdapFixture.start();
        File base = TestSupport.newDir("ldapserver");
        TestSupport.webapp(new File(base, "data/webapps/app1"), "WEB-INF/web.xml",
                TestSupport.protectedWebXml("storage.admin"), "index.html", "hello");
        // dave exists only in the local file, and the first ldap.json maps the admins group to
        // storage.admin.
        File working = TestSupport.webapp(new File(base, "working"), "users.properties",
                "dave=davepw,storage.admin\n", "ldap.json", ldapJson(ds, "admins"));
        WSConfig config = TestSupport.config(base, "<userauth>ldap</userauth>");
        TestSupport.start(config);
        HttpClient http = TestSupport.client();
        String url = "http://localhost:" + config.getPort() + "/app1/index.html";

        // With a single domain configured, a bare name is accepted.
        assertEquals(200, status(http, url, "alice", "alicepw"));
        assertEquals(200, status(http, url, "alice@example", "alicepw"));
        // The @local suffix sends the login to the users file instead of LDAP.
        assertEquals(200, status(http, url, "dave@local", "davepw"));
        assertEquals(401, status(http, url, "alice@example", "davepw"));
        // bob is not in admins, so he lacks storage.admin.
        assertEquals(401, status(http, url, "bob@example", "bobpw"));

        TestSupport.webapp(working, "ldap.json", ldapJson(ds, "staff"));
        try (Connection jms = TestSupport.jms(config.getMessageBrokerPort())) {
            Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // An empty text is enough to trigger the reload.
            session.createProducer(session.createTopic("ldapreload")).send(session.createTextMessage(""));
        }
        // Polls up to 100 times every 100 ms, about 10 s, for the reload to apply.
        for (int i = 0; i < 100 && status(http, url, "bob@example", "bobpw") != 200; i++) {
            Thread.sleep(100);
        }
        assertEquals(200, status(http, url, "bob@example", "bobpw"));
        // alice loses access once only staff maps to storage.admin.
        assertEquals(401, status(http, url, "alice@example", "alicepw"));
    }

    private static int status(HttpClient http, String url, String user, String password) throws Exception {
        return TestSupport.get(http, url, "Authorization", TestSupport.basicAuth(user, password)).statusCode();
    }
}
