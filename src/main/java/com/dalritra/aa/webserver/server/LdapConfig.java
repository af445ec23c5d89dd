/*
 * Parses LDAP domain settings from XML or JSON into DomainConfig objects and appends them to a
 * shared list that LdapLoginService reads while logins run. Both loaders build a DomainConfig
 * field by field, turn role strings into Role values through roles and Role.fromString, and pass
 * each domain to add, which applies the optional name filter and requires a url. Lookups go
 * through getDomainByName and roleFileEntryForUser; a reload needs clearDomains first, since every
 * load only appends.
 */
package com.dalritra.aa.webserver.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import devmgr.api.model.ldap.LdapConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.util.security.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The LDAP domains that LdapLoginService logs users in against, read from ldap.xml or ldap.json.
 * Each load adds its domains to those already held; clearDomains empties the list first on a
 * reload. The list may be replaced while logins read it.
 *
 * <pre>
 * &lt;ldap version="3"&gt;                       default version of the domains below
 *   &lt;domain version="1"&gt;                   "3": search, then bind; otherwise bind through loginbase
 *     &lt;name&gt;example&lt;/name&gt;                one or more names, as in user@example
 *     &lt;url&gt;ldap://ldap.example.com:389&lt;/url&gt;
 *     &lt;binduser password="OBF:..."&gt;cn=reader,dc=example,dc=com&lt;/binduser&gt;
 *     &lt;searchbase&gt;ou=people,dc=example,dc=com&lt;/searchbase&gt;
 *     &lt;userattribute&gt;uid&lt;/userattribute&gt;
 *     &lt;groupattribute&gt;memberOf&lt;/groupattribute&gt;       zero or more
 *     &lt;loginbase&gt;uid=%s,ou=people,dc=example,dc=com&lt;/loginbase&gt;
 *     &lt;filterbase&gt;(uid=%s)&lt;/filterbase&gt;
 *     &lt;rolemechanism&gt;mixed&lt;/rolemechanism&gt;
 *     &lt;defaultroles&gt;storage.monitor&lt;/defaultroles&gt;
 *     &lt;groupmapping roles="storage.admin,support.admin"&gt;cn=admins,.*&lt;/groupmapping&gt;
 *     &lt;user roles="security.admin"&gt;alice&lt;/user&gt;
 *   &lt;/domain&gt;
 * &lt;/ldap&gt;
 * </pre>
 *
 * Roles are comma-separated, each a Role constant name or its toString form.
 */
public class LdapConfig {
    private static final Logger LOG = LoggerFactory.getLogger(LdapConfig.class);

    /**
     * A role LDAP can grant; toString gives the role name webapps check.
     */
    public enum Role {
        none("none"),
        ro("storage.ro"),
        rw("storage.rw"),
        monitor(Sha256Configuration.STORAGE_MONITOR),
        admin(Sha256Configuration.STORAGE_ADMIN),
        support(Sha256Configuration.SUPPORT_ADMIN),
        security(Sha256Configuration.SECURITY_ADMIN);

        private final String roleName;

        Role(String roleName) {
            this.roleName = roleName;
        }

        /**
         * @param s a constant name such as "admin" or a role name such as "storage.admin"
         * @throws IllegalArgumentException for an unknown role
         */
        public static Role fromString(String s) {
            for (Role role : values()) {
                // Both spellings are accepted: "rw" and "storage.rw" both give rw, while null or
                // any other text matches nothing and throws.
                if (role.name().equals(s) || role.roleName.equals(s)) {
                    return role;
                }
            }
            throw new IllegalArgumentException("Unknown LDAP role: " + s);
        }

        @Override
        public String toString() {
            return roleName;
        }
    }

    /**
     * Where the older bind login takes a user's roles from: LDAP groups, LDAP groups overridden by
     * the file's user entries, the file's user entries, or the default roles.
     */
    public enum RoleMechanism { ldap_only, mixed, file_only, default_role }

    /**
     * Grants role to a user with a group attribute value that pattern matches as a whole,
     * case-insensitively.
     */
    public static class GroupMapper {
        public final Pattern pattern;
        public final Role role;

        /**
         * Compiling here makes a bad regex throw PatternSyntaxException during the load rather
         * than at login.
         */
        GroupMapper(String regex, Role role) {
            // CASE_INSENSITIVE lets a mapping written as cn=admins match a group returned as
            // CN=Admins.
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.role = role;
        }
    }

    /**
     * One LDAP server and how its users are found and given roles.
     */
    public static class DomainConfig {
        /**
         * Every name listed for the domain; getDomainByName and the onlyDomain filter compare
         * against each one, ignoring case.
         */
        private final List<String> domainNames = new ArrayList<>();
        private String version;
        private String url;
        private String bindUser;
        private String bindUserPw;
        /**
         * ldap_only stays in force when the file names no rolemechanism.
         */
        private RoleMechanism roleMechanism = RoleMechanism.ldap_only;
        private final List<Role> defaultRole = new ArrayList<>();
        /**
         * uid stays in force when the file names no user attribute.
         */
        private String userAttribute = "uid";
        private final List<String> groupAttributes = new ArrayList<>();
        private String searchBase;
        private String loginBase;
        private String filterBase;
        /**
         * One mapper per role, so a mapping granting two roles adds two entries with the same
         * pattern.
         */
        private final List<GroupMapper> groupToRoleMappers = new ArrayList<>();
        /** Lower-cased user name to the roles this file assigns. */
        private final Map<String, List<Role>> userRoles = new HashMap<>();

        public List<String> getDomainNames() {
            return domainNames;
        }

        public String getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        /**
         * A bind user counts only when non-empty, so an empty binduser element is the same as
         * none.
         */
        public boolean hasBindUser() {
            return bindUser != null && !bindUser.isEmpty();
        }

        public String getBindUser() {
            return bindUser;
        }

        public String getBindUserPw() {
            return bindUserPw;
        }

        public RoleMechanism getRoleMechanism() {
            return roleMechanism;
        }

        public List<Role> getDefaultRole() {
            return defaultRole;
        }

        public String getUserAttribute() {
            return userAttribute;
        }

        public List<String> getGroupAttributes() {
            return groupAttributes;
        }

        public String getSearchBase() {
            return searchBase;
        }

        /**
         * An empty loginbase counts as none, like the bind user.
         */
        public boolean hasLoginBase() {
            return loginBase != null && !loginBase.isEmpty();
        }

        /** A String.format pattern turning the escaped user name into the DN to bind with. */
        public String getLoginBase() {
            return loginBase;
        }

        /** A String.format pattern turning the escaped user name into the role search filter. */
        public String getFilterBase() {
            return filterBase;
        }

        public List<GroupMapper> getGroupToRoleMappers() {
            return groupToRoleMappers;
        }
    }

    /**
     * Copy-on-write, so a login iterating the list sees a fixed snapshot and does not throw
     * ConcurrentModificationException when clearDomains or a load changes it meanwhile.
     */
    private final List<DomainConfig> domains = new CopyOnWriteArrayList<>();

    public List<DomainConfig> getDomains() {
        return domains;
    }

    /**
     * @return the domain answering to name, ignoring case, or null
     */
    public DomainConfig getDomainByName(String name) {
        // Domains are searched in load order, so when two share a name the one loaded first is
        // returned.
        for (DomainConfig domain : domains) {
            for (String domainName : domain.domainNames) {
                if (domainName.equalsIgnoreCase(name)) {
                    return domain;
                }
            }
        }
        return null;
    }

    public void clearDomains() {
        domains.clear();
    }

    /**
     * @return the roles the configuration file assigns to user in domain, empty when none
     */
    public List<Role> roleFileEntryForUser(DomainConfig domain, String user) {
        // Looked up lower-cased, the form both loaders store user names in; the copy returned lets
        // callers change the list without changing this configuration.
        List<Role> roles = user == null ? null : domain.userRoles.get(user.toLowerCase(Locale.ROOT));
        return roles == null ? new ArrayList<>() : new ArrayList<>(roles);
    }

    public void loadDataFromXmlStream(InputStream in) throws Exception {
        loadDataFromXmlStream(in, null);
    }

    /**
     * Adds the domains of an ldap.xml document.
     *
     * @param in stream holding the ldap.xml document
     * @param onlyDomain when not null, only the domain answering to this name is added
     */
    public void loadDataFromXmlStream(InputStream in, String onlyDomain) throws Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        //Do not resolve external entities or DTDs
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setExpandEntityReferences(false);
        Document doc = dbFactory.newDocumentBuilder().parse(in);
        Element root = doc.getDocumentElement();
        for (Element elem : children(root)) {
            // Only domain children of the root are read; others are logged and skipped, and the
            // root's own name is not checked.
            if (!"domain".equals(elem.getNodeName())) {
                LOG.warn("Ignoring unknown element '{}' in LDAP configuration", elem.getNodeName());
                continue;
            }
            DomainConfig domain = new DomainConfig();
            // A domain without a version attribute takes the root element's; with neither it stays
            // null.
            domain.version = attribute(elem, "version", attribute(root, "version", null));
            for (Element child : children(elem)) {
                // Text is trimmed, so whitespace around element content never reaches names, urls
                // or patterns.
                String value = child.getTextContent().trim();
                switch (child.getNodeName()) {
                    // name and groupattribute add to lists and may repeat; for the single-valued
                    // elements a later occurrence replaces an earlier one.
                    case "name": domain.domainNames.add(value); break;
                    case "url": domain.url = value; break;
                    case "binduser":
                        domain.bindUser = value;
                        // The password comes from the binduser element's password attribute;
                        // without that attribute bindUserPw is null.
                        domain.bindUserPw = readPassword(attribute(child, "password", null));
                        break;
                    case "searchbase": domain.searchBase = value; break;
                    case "userattribute": domain.userAttribute = value; break;
                    case "groupattribute": domain.groupAttributes.add(value); break;
                    case "loginbase": domain.loginBase = value; break;
                    case "filterbase": domain.filterBase = value; break;
                    // valueOf needs the exact constant name, such as mixed; any other text throws
                    // IllegalArgumentException and ends the load.
                    case "rolemechanism": domain.roleMechanism = RoleMechanism.valueOf(value); break;
                    case "defaultroles": domain.defaultRole.addAll(roles(value)); break;
                    case "groupmapping":
                        // A missing roles attribute reads as an empty string, which gives no roles
                        // and so no mappers; roles="admin,support" gives two mappers.
                        for (Role role : roles(attribute(child, "roles", ""))) {
                            domain.groupToRoleMappers.add(new GroupMapper(value, role));
                        }
                        break;
                    case "user":
                        // A user listed twice keeps the roles of the later entry, since the map
                        // put replaces the earlier one.
                        domain.userRoles.put(value.toLowerCase(Locale.ROOT), roles(attribute(child, "roles", "")));
                        break;
                    default:
                        LOG.warn("Ignoring unknown element '{}' in LDAP domain", child.getNodeName());
                }
            }
            // Each domain is added as soon as it is parsed, so when a later domain throws, the
            // domains before it stay in the list.
            add(domain, onlyDomain);
        }
    }

    /**
     * Adds the domains of an ldap.json document, read as a LdapConfiguration. A document without
     * domains adds none.
     */
    public void loadDataFromJsonStream(InputStream in) throws IOException {
        // RoleMixin is registered on the devmgr Role type before reading, so it applies to every
        // Role in the document.
        ObjectMapper mapper = new ObjectMapper().addMixIn(devmgr.api.model.ldap.Role.class, RoleMixin.class);
        LdapConfiguration json = mapper.readValue(in, LdapConfiguration.class);
        if (json.getDomains() == null) {
            return;
        }
        for (LdapConfiguration.Domain d : json.getDomains()) {
            DomainConfig domain = new DomainConfig();
            // The domain's own version wins; otherwise the document's version applies.
            domain.version = d.getVersion() != null ? d.getVersion() : json.getVersion();
            addAll(domain.domainNames, d.getNames());
            domain.url = d.getUrl();
            domain.bindUser = d.getBindUser();
            domain.bindUserPw = readPassword(d.getBindPassword());
            domain.searchBase = d.getSearchBase();
            // Null fields keep the DomainConfig defaults, uid here and ldap_only for the role
            // mechanism below.
            if (d.getUserAttribute() != null) {
                domain.userAttribute = d.getUserAttribute();
            }
            addAll(domain.groupAttributes, d.getGroupAttributes());
            domain.loginBase = d.getLoginBase();
            domain.filterBase = d.getFilterBase();
            if (d.getRoleMechanism() != null) {
                domain.roleMechanism = RoleMechanism.valueOf(d.getRoleMechanism());
            }
            // roles and addAll accept null lists, so absent JSON arrays add nothing.
            domain.defaultRole.addAll(roles(d.getDefaultRoles()));
            if (d.getRoleMappings() != null) {
                for (LdapConfiguration.RoleMapping m : d.getRoleMappings()) {
                    for (Role role : roles(m.getRoles())) {
                        domain.groupToRoleMappers.add(new GroupMapper(m.getGroupRegex(), role));
                    }
                }
            }
            if (d.getUsers() != null) {
                for (LdapConfiguration.UserRoles u : d.getUsers()) {
                    // Names are lower-cased as in the XML loader, so roleFileEntryForUser finds
                    // them in any case.
                    domain.userRoles.put(u.getName().toLowerCase(Locale.ROOT), roles(u.getRoles()));
                }
            }
            // JSON loads take no name filter, so every domain in the document is added.
            add(domain, null);
        }
    }

    private void add(DomainConfig domain, String onlyDomain) {
        // The filter comes before the url check, so a skipped domain without a url does not stop
        // the load; onlyDomain "EXAMPLE" keeps a domain named "example".
        if (onlyDomain != null && domain.domainNames.stream().noneMatch(onlyDomain::equalsIgnoreCase)) {
            return;
        }
        // An empty url is refused like a missing one, and the exception reaches the caller of the
        // load.
        if (domain.url == null || domain.url.isEmpty()) {
            throw new IllegalArgumentException("LDAP domain " + domain.domainNames + " has no url");
        }
        domains.add(domain);
    }

    private static <T> void addAll(List<T> to, List<T> from) {
        if (from != null) {
            to.addAll(from);
        }
    }

    private static List<Role> roles(String commaSeparated) {
        List<Role> roles = new ArrayList<>();
        // Blank pieces are skipped, so "", "ro," and "ro, ,rw" give [], [ro] and [ro, rw]; an
        // unknown piece throws from fromString.
        for (String s : commaSeparated.split(",")) {
            if (!s.trim().isEmpty()) {
                roles.add(Role.fromString(s.trim()));
            }
        }
        return roles;
    }

    private static List<Role> roles(List<devmgr.api.model.ldap.Role> jsonRoles) {
        List<Role> roles = new ArrayList<>();
        if (jsonRoles != null) {
            for (devmgr.api.model.ldap.Role r : jsonRoles) {
                // marshal turns each JSON role into a string, which fromString then maps by
                // constant name or role name.
                roles.add(Role.fromString(devmgr.api.model.ldap.Role.marshal(r)));
            }
        }
        return roles;
    }

    /**
     * Values starting with "OBF:" are decoded with Jetty's Password, as in WSConfig.
     */
    private static String readPassword(String value) {
        // Other values, including null, are returned as they are.
        return value != null && value.startsWith("OBF:") ? Password.deobfuscate(value) : value;
    }

    private static String attribute(Element elem, String name, String fallback) {
        // hasAttribute is checked because DOM getAttribute returns an empty string for an absent
        // attribute, which would hide the fallback.
        return elem.hasAttribute(name) ? elem.getAttribute(name) : fallback;
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Only element nodes are kept, so whitespace text and XML comments between elements
            // are passed over.
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
