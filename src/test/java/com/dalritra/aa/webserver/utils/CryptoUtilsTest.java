/*
 * Builds users-file entries in each password format and checks that isValidPass accepts the right
 * password and refuses a wrong one.
 */
package com.dalritra.aa.webserver.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The users-file password formats that logins are checked against.
 */
class CryptoUtilsTest {

    @Test
    void saltedSha256() throws Exception {
        String entry = CryptoUtils.buildSaltedSha256String("pw", List.of("r1", "r2"));
        // The entry holds a 64-digit upper-case hex hash, a 64-digit salt and an iteration count
        // of 100000, followed by the roles.
        assertTrue(entry.matches("SHA256:[0-9A-F]{64};SALT:[0-9A-F]{64};ITERATIONS:100000,r1,r2"), entry);
        assertTrue(CryptoUtils.isValidPass(entry, "pw"));
        assertFalse(CryptoUtils.isValidPass(entry, "wrong"));
    }

    @Test
    void unsaltedSha256Md5AndPlainText() throws Exception {
        String sha = CryptoUtils.buildSha256String("pw", List.of("r"));
        // HexFormat.of() writes lower-case hex, so MD5 entries are accepted in lower case.
        String md5 = "MD5:" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest("pw".getBytes(StandardCharsets.UTF_8))) + ",r";
        for (String entry : List.of(sha, md5, "pw,r")) {
            assertTrue(CryptoUtils.isValidPass(entry, "pw"), entry);
            assertFalse(CryptoUtils.isValidPass(entry, "wrong"), entry);
        }
    }
}
