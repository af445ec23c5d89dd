/*
 * Jackson mix-in annotations that read a Role from a string via Role.getEnum and write it via
 * Role.marshal.
 */
package com.dalritra.aa.webserver.server;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import devmgr.api.model.ldap.Role;

public abstract class RoleMixin {
    @JsonCreator
    public static Role getEnum(String v) {
        return Role.getEnum(v);
    }

    @JsonValue
    public static String marshal(Role v) {
        return Role.marshal(v);
    }
}
