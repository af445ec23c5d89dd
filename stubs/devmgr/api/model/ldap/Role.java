package devmgr.api.model.ldap;

/**
 * Stand-in for the device manager API model library's LDAP Role (not served by any registry): a
 * role as ldap.json names it, for example "storage.admin".
 */
public enum Role {
    NONE("none"),
    STORAGE_RO("storage.ro"),
    STORAGE_RW("storage.rw"),
    STORAGE_MONITOR("storage.monitor"),
    STORAGE_ADMIN("storage.admin"),
    SUPPORT_ADMIN("support.admin"),
    SECURITY_ADMIN("security.admin");

    private final String value;

    Role(String value) {
        this.value = value;
    }

    /**
     * Accepts the JSON value or the constant name.
     *
     * @throws IllegalArgumentException for an unknown role
     */
    public static Role getEnum(String v) {
        for (Role role : values()) {
            if (role.value.equals(v) || role.name().equals(v)) {
                return role;
            }
        }
        throw new IllegalArgumentException("Unknown role: " + v);
    }

    public static String marshal(Role v) {
        return v == null ? null : v.value;
    }
}
