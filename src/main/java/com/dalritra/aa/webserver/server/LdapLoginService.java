package com.dalritra.aa.webserver.server;

import com.dalritra.aa.webserver.server.LdapConfig.Role;
import com.dalritra.aa.webserver.server.LdapConfig.RoleMechanism;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.apache.activemq.ActiveMQSession;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressFBWarnings("URF_UNREAD_FIELD")
public class LdapLoginService implements LoginService {

    private static final Logger LOG = LoggerFactory.getLogger(LdapLoginService.class);

    private static final int DEFAULT_LDAPS_PORT = 636;
    private IdentityService service = new DefaultIdentityService();

    File workingDir;

    boolean isEmbedded = false;

    public LdapLoginService(File workingDir) throws IOException {
        this(workingDir, false);
    }
    
    public LdapLoginService(File workingDir, boolean isEmbedded) throws IOException {
        this.workingDir = workingDir;
        this.isEmbedded = isEmbedded;
    }

    public boolean validate(UserIdentity user) {
        return true;
    }

    @Override
    public String getName() {
        return "ldaprealm";
    }

    @Override
    public UserIdentity login(final String uid, Object credentials, ServletRequest servletRequest) {
        LdapConfig config = LdapConfigFactory.getConfig(workingDir);
        String pwd = null;
        Principal p = new Principal() {
            @Override
            public String getName() {
                return uid;
            }
        };

        DefaultUserIdentity ret = null;
        
        if (credentials != null) {
            pwd = credentials.toString().trim();
        }

        if (pwd == null || pwd.isEmpty()) {
            LOG.info("Rejected empty password for specified for '{}'", uid);
            return ret;
        }

        String username = null;
        String userdomain = null;
        LdapConfig.DomainConfig domain = null;
        
        if (uid != null && !uid.isEmpty()) {
            username = DomainLoginService.extractUid(uid);
            userdomain = DomainLoginService.extractDomain(uid);

            if (userdomain != null && !userdomain.isEmpty()) {
                userdomain = userdomain.trim();
                domain = config.getDomainByName(userdomain);
                if (domain == null) {
                    LOG.warn("Unrecognized LDAP domain '{}' specified for login of user '{}'", userdomain, uid);
                }
            }
            else {
                if (config.getDomains().size() == 1) {
                    domain = config.getDomains().get(0);
                    LOG.info("No explicit domain, using single defined LDAP domain {} for login of user '{}'",
                            !domain.getDomainNames().isEmpty() ? domain.getDomainNames().get(0) : "<unnamed>",
                            uid);
                }
                else {
                    LOG.warn("No LDAP domain specified for login of user '{}'", uid);
                }
            }
        }

        if (domain != null && username != null) {
            DirContext userCtx = null;
            
            if (domain.getVersion() != null && domain.getVersion().equals("3")) {
                     ret = ldapV3Login(domain, username, pwd);
            } else {
                userCtx = ldapLoginOnly(domain, username, pwd);

                if (userCtx != null) {
                    String[] roleStrings = getRoleStrings(domain, username, userCtx);

                    if (roleStrings.length > 0) {
                        ret = new DefaultUserIdentity(new Subject(), p, updateLegacyRoles(roleStrings));
                    }
                    try {
                        userCtx.close();
                    } catch (NamingException ne) {
                        LOG.warn("Exception hit while closing LDAP context", ne);
                    } finally {sendAuditLogMessage("terminated", domain.getUrl(), null);}
                }
            }
        }
        
        return ret;
    }

    private String[] getRoleStrings(LdapConfig.DomainConfig domain, String username, DirContext userCtx) {
        String[] roleStrings = new String[0];
        LdapConfig config = LdapConfigFactory.getConfig(workingDir);
        List<LdapConfig.Role> roleList = null;
        
        if (domain.getRoleMechanism().equals(RoleMechanism.ldap_only) || 
                domain.getRoleMechanism().equals(RoleMechanism.mixed)) {
            // Resolve LDAP roles
            if (domain.hasBindUser()) {
                DirContext bindCtx = ldapLoginOnly(domain, domain.getBindUser(), domain.getBindUserPw(), true);
                if (bindCtx != null) {
                    roleList = getLdapRoles(bindCtx, domain, username);
                    try {
                        bindCtx.close();
                    } catch (NamingException ne) {
                        LOG.warn("Exception hit while closing LDAP context", ne);
                    } finally {sendAuditLogMessage("terminated", domain.getUrl(), null);}
                }
            }
            else {
                roleList = getLdapRoles(userCtx, domain, username);
            }

            // Mix LDAP and manually-assigned roles
            // Manually-assigned roles win over detected LDAP roles
            if (domain.getRoleMechanism().equals(RoleMechanism.mixed)) {
                List<LdapConfig.Role> fileRoles = config.roleFileEntryForUser(domain, username);
                if (!fileRoles.isEmpty()) {
                    roleList = fileRoles;
                }
            }

            // Use whichever roles were determined based upon the above steps
            if (roleList != null && roleList.size() > 0) {
                roleStrings = produceRoleArray(roleList);
            }
            else {
                roleStrings = new String[0];
            }
        }
        else
        if (domain.getRoleMechanism().equals(RoleMechanism.file_only)) {
            roleList = config.roleFileEntryForUser(domain, username);
            if (roleList.size() > 0) {
                roleStrings = produceRoleArray(roleList);
            }
            else if (domain.getDefaultRole() != null) {
                roleStrings = getDefaultRoleArray(domain.getDefaultRole());
            }
            // else no file roles and no default? no authentication for you!
        }
        else
        if (domain.getRoleMechanism().equals(RoleMechanism.default_role)) {
            if (domain.getDefaultRole() != null) {
                roleStrings = getDefaultRoleArray(domain.getDefaultRole());
            }
            // else no default? no authentication for you!
        }
        
        return roleStrings;
    }
    
    private String[] getDefaultRoleArray(List<LdapConfig.Role> defaultRoles) {
        String[] roleStrings;
        
        if (defaultRoles.contains(LdapConfig.Role.none)) {
            roleStrings = new String[0];
        } else {
            Set<String> roles = new HashSet<>();
            for (LdapConfig.Role role : defaultRoles) {
                roles.add(role.toString());
            }
            roleStrings = roles.toArray(new String[roles.size()]);
        }
        return roleStrings;
    }
    
    private String[] produceRoleArray(List<LdapConfig.Role> roleList) {
        String[] roleStrings;
        
        if (roleList.contains(LdapConfig.Role.none)) {
            roleStrings = new String[0];
        } else {
            roleStrings = new String[roleList.size()];

            for (int i = 0; i < roleList.size(); i++) {
                if (!roleList.get(i).equals(LdapConfig.Role.none)) {
                    roleStrings[i] = roleList.get(i).toString();
                }
            }
        }
        return roleStrings;
    }

    public DefaultUserIdentity ldapV3Login(LdapConfig.DomainConfig domain, String uid, String pwd) {
        Hashtable<String, String> env = new Hashtable<>();
        DefaultUserIdentity identity = null;
        DirContext bindUserContext = null;
        DirContext context = null;
        String errorMessage = null;

        Principal principal = new Principal() {
            @Override
            public String getName() {
                return uid;
            }
        };

        try {
            sendAuditLogMessage("initiated", domain.getUrl(), null);

            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, domain.getUrl());
            env.put("com.sun.jndi.ldap.connect.timeout", "10000");

            if (domain.hasBindUser()) {
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, domain.getBindUser());
                env.put(Context.SECURITY_CREDENTIALS, domain.getBindUserPw());
                bindUserContext = new InitialDirContext(env);
            }
            else {
                env.put(Context.SECURITY_AUTHENTICATION, "none");
                bindUserContext = new InitialDirContext(env);
            }

            String query = String.format("(%s=%s)", domain.getUserAttribute(), escapeDNSearchFilter(uid));
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            if (domain.getGroupAttributes() != null) {
                String[] attributes = domain.getGroupAttributes().toArray(new String[domain.getGroupAttributes().size()]);
                controls.setReturningAttributes(attributes);
            }

            NamingEnumeration<?> results = bindUserContext.search(domain.getSearchBase(), query, controls);
            String fullDnUid;
            String[] rolesStrings;
            if (results.hasMoreElements()) {
                SearchResult result = (SearchResult) results.next();
                fullDnUid = result.getNameInNamespace();

                rolesStrings = produceRoleArray(getRolesFromResult(result, domain));
            }
            else {
                throw new AuthenticationException("User not found when querying LDAP server");
            }

            if (results.hasMoreElements()) {
                throw new AuthenticationException("Multiple users found when querying LDAP server");
            }

            bindUserContext.close();
            bindUserContext = null;

            // The user bind checks the password also when the search above was anonymous.
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, fullDnUid);
            env.put(Context.SECURITY_CREDENTIALS, pwd);

            context = new InitialDirContext(env);
            context.close();
            context = null;

            sendAuditLogMessage("terminated", domain.getUrl(), null);
            if (rolesStrings.length > 0) {
                identity = new DefaultUserIdentity(new Subject(), principal, updateLegacyRoles(rolesStrings));
                sendCommunicationMessage("ldapconrestored", domain.getDomainNames());
            }
        } catch (NamingException e) {
            LOG.info("Exception in LDAP V3 login:", e);

            if (!(e instanceof AuthenticationException)) {
                errorMessage = e.getMessage();
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    errorMessage = cause.getMessage();
                }

                sendAuditLogMessage("failed", domain.getUrl(), errorMessage);
            }

            if (context == null && bindUserContext == null) {
                //If context is null and bindUserContext is null (i.e. the exception happened during the first connection) then
                //log a terminated event to match the previous initiated event.
                sendAuditLogMessage("terminated", domain.getUrl(), null);
            }

            if(e instanceof CommunicationException) {
                sendCommunicationMessage("ldapconlost", domain.getDomainNames());
            }
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ne) {
                    LOG.warn("Exception hit while closing LDAP context", ne);
                } finally {sendAuditLogMessage("terminated", domain.getUrl(), null);}
            }

            if (bindUserContext != null) {
                try {
                    bindUserContext.close();
                } catch (NamingException ne) {
                    LOG.warn("Exception hit while closing LDAP bind context", ne);
                } finally {sendAuditLogMessage("terminated", domain.getUrl(), null);}
            }
        }

        return identity;
    }

    private void sendCommunicationMessage(String topicName, List<String> names) {
        try {
            Connection conn = WebServerMessageBrokerClient.getInstance().getConnection();
            ActiveMQSession session = (ActiveMQSession) conn.createSession(false, ActiveMQSession.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic(topicName);
            TopicPublisher publisher = session.createPublisher(null);

            Message message = session.createObjectMessage(String.join(",", names));
            publisher.publish(topic, message);
            session.close();
        } catch (Exception exception) {
            LOG.info("Error sending communication message for LDAP", exception);
        }
    }

    /**
     * Authenticate against ldap with a user id that is not a full raw DN.
     *
     * @param domain ldap domain configuration
     * @param uid ldap user id
     * @param pwd password of uid
     * @return the authenticated context, or null on failure
     */
    public DirContext ldapLoginOnly(LdapConfig.DomainConfig domain, String uid, String pwd) {
        return ldapLoginOnly(domain, uid, pwd, false);
    }

    /**
     * Authenticate against ldap.
     *
     * @param domain ldap domain configuration
     * @param uid ldap user id
     * @param pwd password of uid
     * @param fullRawDN If true {@code uid} is a full normalized DN
     * @return the authenticated context, or null on failure
     */
    public DirContext ldapLoginOnly(LdapConfig.DomainConfig domain, String uid, String pwd, boolean fullRawDN) {
        DirContext ctx = null;
        boolean secureConnection = false;
 
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        if ( domain.getUrl().toLowerCase().startsWith("ldaps") ) {
            secureConnection = true;
        } else if ( domain.getUrl().toLowerCase().startsWith("ldap")){
           secureConnection = false;
        } else {
            //if can't determine then...
            secureConnection = false;
        }

        /**
         * uses principal and password to authenticate
         */
        env.put(Context.PROVIDER_URL, domain.getUrl());

        if ( fullRawDN )
        {
            // use provided full DN raw
            env.put(Context.SECURITY_PRINCIPAL, uid);
        }
        else
        {
            String escaped = escapeDNLogin(uid);
            if (domain.hasLoginBase())
            {
                String loginFilter = String.format(domain.getLoginBase(), escaped);
                env.put(Context.SECURITY_PRINCIPAL, loginFilter);
            }
            else
            {
                env.put(Context.SECURITY_PRINCIPAL, escaped);
            }
        }

        env.put(Context.SECURITY_CREDENTIALS, pwd);

        try {
            sendAuditLogMessage("initiated", domain.getUrl(), null);
            ctx = new InitialDirContext(env);
        } catch (AuthenticationException ex) {
            LOG.info("Authentication failure for user information '{}'",uid);
            sendAuditLogMessage("terminated", domain.getUrl(), null);
        } catch (Exception ex) {
            LOG.info("Exception in LDAP handler while authenticating {} with server.", uid, ex);
            String errorMessage = ex.getMessage();
            Throwable cause = ex.getCause();
            if (cause instanceof IOException) {
                errorMessage = cause.getMessage();
            }
            sendAuditLogMessage("failed", domain.getUrl(), errorMessage);
            sendAuditLogMessage("terminated", domain.getUrl(), null);

        }
        return ctx;
    }

    /**
     * return roles got from an ldap group
     */
    public List<Role> getLdapRoles(DirContext ctx, LdapConfig.DomainConfig domain, String uid) {
        List<Role> roles = new ArrayList<>();
        try {
            String searchBase = domain.getSearchBase();
            String escaped = escapeDNSearchFilter(uid);
            String searchFilter;
            if(domain.getFilterBase() != null) {

                searchFilter = String.format(domain.getFilterBase(), escaped);

            } else {
                searchFilter = escaped;
            }
            SearchControls sCtrl = new SearchControls();
            sCtrl.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            NamingEnumeration answer = ctx.search(searchBase, searchFilter, sCtrl);
            if (answer.hasMoreElements()) {
                Object next = answer.next();
                if (next instanceof SearchResult) {
                    SearchResult result = (SearchResult) next;
                    roles = getRolesFromResult(result, domain);
                }

            }
        } catch (Exception ex) {
            LOG.info("Exception in LDAP handler role check :",ex);
        }
        return roles;
    }

    private List<Role> getRolesFromResult(SearchResult result, LdapConfig.DomainConfig domain) throws NamingException {
        List<Role> roles = new ArrayList<>();

        if(domain.getGroupAttributes() != null) {
            for (String groupAtt : domain.getGroupAttributes()) {
                Attribute memberOf = result.getAttributes().get(groupAtt);
                if (memberOf != null) {
                    for (NamingEnumeration<?> all = memberOf.getAll(); all.hasMore();) {
                        Object nextValue = all.next();

                        String memberValue = nextValue.toString();
                        for (LdapConfig.GroupMapper mapper : domain.getGroupToRoleMappers()) {
                            Matcher matcher = mapper.pattern.matcher(memberValue);
                            if (matcher.matches()) {
                                roles.add(mapper.role);
                            }
                        }
                    }
                }
            }
        }

        if(roles.size() == 0) {
            roles = domain.getDefaultRole();
            if(roles == null) {
                roles = new ArrayList<>();
            }
        }

        return roles;
    }

    private String[] updateLegacyRoles(String[] roles) {
        Set<String> updateRoles = new HashSet<>();
        for (String role : roles) {
            Role roleEnum;
            try {
                roleEnum = Role.fromString(role);
            } catch (IllegalArgumentException e) {
                roleEnum = Role.none;
            }
            switch (roleEnum) {
                case ro:
                    updateRoles.add(Role.monitor.toString());
                    break;
                case rw:
                    updateRoles.add(Role.monitor.toString());
                    updateRoles.add(Role.admin.toString());
                    updateRoles.add(Role.support.toString());
                    break;
                default:
                    updateRoles.add(roleEnum.toString());
                    break;
            }
        }
        return updateRoles.toArray(new String[updateRoles.size()]);
    }

    String escapeDNLogin(String origDn)
    {
        StringBuilder dnb = new StringBuilder();
        if (origDn.startsWith("#")) {
            dnb.append('\\');
        }
        for (int i = 0; i < origDn.length(); i++)
        {
            char c = origDn.charAt(i);
            switch (c) {
                case '\\':	// '\'
                    dnb.append("\\\\");
                    break;
                 case '+': // "+"
                    dnb.append("\\+");
                    break;
                 case ',': // ","
                    dnb.append("\\,");
                    break;
                 case '<': // "<"
                    dnb.append("\\<");
                    break;
                 case ';': // ";"
                    dnb.append("\\;");
                    break;
                 case '>': // ">"
                    dnb.append("\\>");
                    break;
                 case '"': // """
                    dnb.append("\\\"");
                    break;
                default:
                    dnb.append(c);
                    break;
            }
        }

        return dnb.toString();
    }

    /**
     * Escapes the characters of a value that are special in an LDAP search filter.
     *
     * @param dn value to escape
     * @return the escaped value
     */
    public static final String escapeDNSearchFilter(String dn)
    {
        StringBuilder dnb = new StringBuilder();
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            switch (c) {
                case '\\':	// '\'
                    dnb.append("\\\\");
                    break;
                case '*':	// '*'
                    dnb.append("\\*");
                    break;
                case '(':	// '('
                    dnb.append("\\(");
                    break;
                case ')':	// ')'
                    dnb.append("\\)");
                    break;
                case '\u0000': // null
                    dnb.append("\\00");
                    break;
                default:
                    dnb.append(c);
                    break;
            }
        }

        return dnb.toString();
    }

    public String findUserByUPN(LdapContext ctx, String username) throws NamingException {
        String domain = "DC=demo,DC=com";
        String filter = "(userPrincipalName=" + escapeDNSearchFilter(username) + ")";

        NamingEnumeration<SearchResult> results = ctx.search(domain, filter, null);

        if (results.hasMore()) {
            SearchResult result = results.next();
            return result.getNameInNamespace();
        }

        return null; // User not found
    }

    @Override
    public IdentityService getIdentityService() {
        return service;
    }

    @Override
    public void setIdentityService(IdentityService identityService) {
        service = identityService;
    }

    @Override
    public void logout(UserIdentity user) {
    }

    @Override
    public String toString() {
        return getName();
    }

    private void sendAuditLogMessage(String action, String url, String errorMessage) {
        if (!isEmbedded) {
            return;
        }

        // Parse URL to obtain IP and port
        URI domainUri;
        try {
            domainUri = new URI(url);
        } catch (URISyntaxException exception) {
            LOG.warn("Malformed LDAP URL: {}", url, exception);
            return;
        }

        if (!domainUri.getScheme().equalsIgnoreCase("ldaps")) {
            // Only perform auditing for LDAPS lookups
            return;
        }

        // Resolve hostnames to IP address
        String serverIpAddress;
        try {
            serverIpAddress = InetAddress.getByName(domainUri.getHost()).getHostAddress();
        } catch (UnknownHostException exception) {
            serverIpAddress = domainUri.getHost();
        }
        int serverPort = domainUri.getPort();
        if (serverPort == -1) {
            // If LDAPS URL doesn't provide port, assume default value
            serverPort = DEFAULT_LDAPS_PORT;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"action\":\"");
        builder.append(action);
        builder.append("\"");
        builder.append(",\"serverType\":\"ldap\"");
        builder.append(",\"localIpAddress\":null");
        builder.append(",\"localPort\":0");
        builder.append(",\"serverIpAddress\":");
        builder.append("\"");
        builder.append(serverIpAddress);
        builder.append("\"");
        builder.append(",\"serverPort\":");
        builder.append(serverPort);
        builder.append(",\"errorMessage\":");
        if (errorMessage == null || errorMessage.isEmpty()) {
            builder.append("null");
        }
        else {
            builder.append("\"");
            builder.append(errorMessage.replace("\\", "\\\\").replace("\"", "\\\""));
            builder.append("\"");
        }
        builder.append("}");

        WebServerMessageBrokerClient webServerMessageBrokerClient = WebServerMessageBrokerClient.getInstance();
        webServerMessageBrokerClient.sendTextMessage("secureServerConnection",
                builder.toString(), 0L);
    }
}
