/*
 * Builds the directory the LDAP tests log in against: start creates and fills an in-memory
 * UnboundID server, url gives its address, and domain writes an ldap.xml domain element pointing
 * there. A user's group comes only from the memberOf value written in start, and the groupmapping
 * patterns in domain match those values, so the two must change together.
 */
package com.dalritra.aa.webserver;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * An in-memory LDAP server on a free loopback port: users alice (group cn=admins), bob (group
 * cn=staff) and carol (no group) under ou=people,dc=example,dc=com, each with password
 * name + "pw", and the bind user cn=reader,dc=example,dc=com / readerpw.
 */
public final class LdapFixture {
    public static final String PEOPLE = "ou=people,dc=example,dc=com";

    private LdapFixture() {
    }

    public static InMemoryDirectoryServer start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // With no schema set, entries such as memberOf on an inetOrgPerson are added without
        // schema checks.
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=reader,dc=example,dc=com", "readerpw");
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
        ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ds.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        for (String[] user : new String[][] {{"alice", "admins"}, {"bob", "staff"}, {"carol", null}}) {
            ds.add("dn: uid=" + user[0] + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + user[0],
                    "userPassword: " + user[0] + "pw",
                    user[1] == null ? "cn: " + user[0] : "memberOf: cn=" + user[1] + ",ou=groups,dc=example,dc=com");
        }
        ds.startListening();
        return ds;
    }

    public static String url(InMemoryDirectoryServer ds) {
        return "ldap://127.0.0.1:" + ds.getListenPort();
    }

    /** The bind user element of an ldap.xml domain. */
    public static final String READER = "<binduser password=\"readerpw\">cn=reader,dc=example,dc=com</binduser>";

    /**
     * An ldap.xml domain element: groups admins map to rw and staff to storage.ro; extra is added
     * inside.
     */
    public static String domain(InMemoryDirectoryServer ds, String name, String version, String mechanism,
            String extra) {
        // The %s in loginbase and filterbase stays literal in the XML as a placeholder for the
        // user name; extra goes in last, just before the closing domain tag.
        return "<domain version=\"" + version + "\"><name>" + name + "</name><url>" + url(ds) + "</url>"
                + "<searchbase>" + PEOPLE
                + "</searchbase><groupattribute>memberOf</groupattribute><loginbase>uid=%s," + PEOPLE
                + "</loginbase><filterbase>(uid=%s)</filterbase><rolemechanism>" + mechanism + "</rolemechanism>"
                + "<groupmapping roles=\"rw\">cn=admins,.*</groupmapping>"
                + "<groupmapping roles=\"storage.ro\">cn=staff,.*</groupmapping>" + extra + "</domain>";
    }
}
