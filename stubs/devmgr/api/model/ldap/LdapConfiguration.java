package devmgr.api.model.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device manager API model library's LdapConfiguration (not served by any
 * registry): the ldap.json document, read and written with Jackson.
 */
public class LdapConfiguration {
    private String version;
    private List<Domain> domains = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Domain> getDomains() {
        return domains;
    }

    /**
     * One LDAP domain; version, when unset, is the document's.
     */
    public static class Domain {
        private String version;
        private List<String> names = new ArrayList<>();
        private String url;
        private String bindUser;
        private String bindPassword;
        private String searchBase;
        private String userAttribute;
        private List<String> groupAttributes = new ArrayList<>();
        private String loginBase;
        private String filterBase;
        private String roleMechanism;
        private List<Role> defaultRoles = new ArrayList<>();
        private List<RoleMapping> roleMappings = new ArrayList<>();
        private List<UserRoles> users = new ArrayList<>();

        public String getVersion() {
            return version;
        }

        public List<String> getNames() {
            return names;
        }

        public String getUrl() {
            return url;
        }

        public String getBindUser() {
            return bindUser;
        }

        public String getBindPassword() {
            return bindPassword;
        }

        public String getSearchBase() {
            return searchBase;
        }

        public String getUserAttribute() {
            return userAttribute;
        }

        public List<String> getGroupAttributes() {
            return groupAttributes;
        }

        public String getLoginBase() {
            return loginBase;
        }

        public String getFilterBase() {
            return filterBase;
        }

        public String getRoleMechanism() {
            return roleMechanism;
        }

        public List<Role> getDefaultRoles() {
            return defaultRoles;
        }

        public List<RoleMapping> getRoleMappings() {
            return roleMappings;
        }

        public List<UserRoles> getUsers() {
            return users;
        }
    }

    /**
     * The roles granted to a user holding a group value that groupRegex matches as a whole.
     */
    public static class RoleMapping {
        private String groupRegex;
        private List<Role> roles = new ArrayList<>();

        public String getGroupRegex() {
            return groupRegex;
        }

        public List<Role> getRoles() {
            return roles;
        }
    }

    /**
     * The roles this file assigns to one user of the domain.
     */
    public static class UserRoles {
        private String name;
        private List<Role> roles = new ArrayList<>();

        public String getName() {
            return name;
        }

        public List<Role> getRoles() {
            return roles;
        }
    }
}
