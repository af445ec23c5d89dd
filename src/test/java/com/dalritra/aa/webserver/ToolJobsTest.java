/*
 * Runs each command-line tool in a child JVM from a fresh folder and checks what it prints and
 * writes. HashPasswordFile rewrites plain passwords in data/config/users.properties and keeps an
 * MD5 entry. KeytoolWrapper turns a CA certificate file into a key pair and a certificate request.
 * PortScanner reports each port from 8080 to 8089 as used or not.
 */
package com.dalritra.aa.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The command-line tools, each run in a child JVM as its user runs it.
 */
class ToolJobsTest {
    /**
     * The JDK keytool entry class, run directly in a child JVM to make the CA key and certificate
     * the wrapper reads.
     */
    private static final String KEYTOOL = "sun.security.tools.keytool.Main";

    @Test
    void hashPasswordFileHashesPlainPasswordsOnly() throws Exception {
        File dir = TestSupport.newDir("hash");
        String md5 = "5f4dcc3b5aa765d61d8327deb882cf99,storage.ro";
        // webapp returns the data/config folder, so users is data/config/users.properties, the
        // file HashPasswordFile finds with no argument from the child's folder.
        File users = new File(TestSupport.webapp(new File(dir, "data/config"), "users.properties",
                "plain=secret,storage.rw\nmd5=MD5:" + md5 + "\n"), "users.properties");

        TestSupport.Result result = TestSupport.run(dir, "com.dalritra.aa.webserver.HashPasswordFile");
        assertEquals(0, result.exit(), result.out());
        assertTrue(result.out().contains("DONE"));
        String written = Files.readString(users.toPath());
        // Written as a properties file, each colon comes out as backslash-colon, hence the doubled
        // escapes; the new value carries SHA256, SALT and ITERATIONS 100000 and keeps the role
        // storage.rw.
        assertTrue(written.matches("(?s).*\nplain=SHA256\\\\:\\w+;SALT\\\\:\\w+;ITERATIONS\\\\:100000,storage.rw\n.*"),
                written);
        // The entry already prefixed MD5: keeps its hash and role and only gains the colon escape.
        assertTrue(written.contains("\nmd5=MD5\\:" + md5 + "\n"), written);

        // A path argument that names nothing makes the tool exit with 255.
        assertEquals(255, TestSupport.run(dir, "com.dalritra.aa.webserver.HashPasswordFile", "missing").exit());
    }

    @Test
    void keytoolWrapperWritesACertificateRequest() throws Exception {
        File dir = TestSupport.newDir("keytool");
        TestSupport.run(dir, KEYTOOL, "-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-keyalg", "RSA",
                "-keystore", "ca.p12", "-storepass", "changeit");
        TestSupport.run(dir, KEYTOOL, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass",
                "changeit", "-file", "AppAwareCA_cert.pem.crt");

        String out = TestSupport.run(dir, "com.dalritra.aa.webserver.utils.KeytoolWrapper").out();
        assertTrue(out.contains("Generating 2,048 bit RSA key pair"), out);
        assertTrue(out.contains("Certificate was added to keystore"), out);
        assertFalse(out.contains("Exception"), out);
        assertTrue(Files.readString(new File(dir, "output.req").toPath())
                .startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----"));
        // Checks that the run leaves nothing at /tmp/keystore.
        assertFalse(new File("/tmp/keystore").exists());
    }

    @Test
    void portScannerReportsPorts8080To8089() throws Exception {
        ServerSocket held = null;
        // Holds the first free port in the range so at least one port is surely in use; held stays
        // null if all ten were taken.
        for (int port = 8080; port < 8090 && held == null; port++) {
            try {
                held = new ServerSocket(port);
            } catch (IOException inUse) {
                // taken already: it is reported as used too
            }
        }
        // try-with-resources accepts a null resource, so this also runs when no port was free, and
        // any held port is released at the end.
        try (ServerSocket socket = held) {
            String out = TestSupport.run(TestSupport.newDir("ports"), "com.dalritra.aa.webserver.utils.PortScanner")
                    .out();
            for (int port = 8080; port < 8090; port++) {
                assertTrue(out.contains(port + " : Used\n") || out.contains(port + " : Not Used\n"), out);
            }
            // When a port was held, its line must read Used.
            assertTrue(socket == null || out.contains(socket.getLocalPort() + " : Used\n"), out);
        }
    }
}
