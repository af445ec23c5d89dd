/*
 * Starts one server with embedded set to true and checks what that mode adds: a generated users
 * file in the working folder, and JMS reports about TLS connections. Client and LDAPS connections
 * are made while JMS consumers listen on the report topics. expect skips reports from other
 * connections until one arrives with the wanted prefix, so each consumer must exist before its
 * connection is made.
 */
package com.dalritra.aa.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalritra.aa.webserver.TestSupport;
import com.dalritra.aa.webserver.utils.CryptoUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A server started with embedded true.
 */
class EmbeddedModeTest {
    private static WSConfig config;
    /**
     * The server's working folder, which holds the generated users.properties and keystore.
     */
    private static File working;

    @BeforeAll
    static void startServer() throws Exception {
        File base = TestSupport.newDir("embedded");
        working = new File(base, "working");
        config = TestSupport.config(base, "<embedded>true</embedded>");
        TestSupport.start(config);
    }

    @Test
    void usersFileIsGenerated() throws Exception {
        Properties users = new Properties();
        try (FileInputStream in = new FileInputStream(new File(working, "users.properties"))) {
            users.load(in);
        }
        // Exactly these five accounts are written.
        assertEquals(Set.of("admin", "storage", "monitor", "security", "support"), users.stringPropertyNames());
        // admin starts with an empty password
        assertTrue(CryptoUtils.isValidPass(users.getProperty("admin"), ""));
        // The roles follow the password hash after commas, and admin gets all four of these.
        assertTrue(users.getProperty("admin").endsWith(",security.admin,storage.admin,storage.monitor,support.admin"));
    }

    /** Skips the messages of other connections up to one starting with prefix. */
    private static void expect(MessageConsumer consumer, String prefix) throws Exception {
        TextMessage message;
        do {
            // The wait is 20 s per message, and a null fails with the awaited prefix as the
            // message.
            message = (TextMessage) consumer.receive(20_000);
            assertNotNull(message, prefix);
        } while (!message.getText().startsWith(prefix));
    }

    @Test
    void tlsConnectionsAreReportedOnSecureClientConnection() throws Exception {
        try (Connection jms = TestSupport.jms(config.getMessageBrokerPort())) {
            Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createTopic("secureClientConnection"));
            // A full HTTPS request yields an initiated report and then a handshakeSuccess report.
            TestSupport.get(TestSupport.client(), "https://localhost:" + config.getSslport() + "/");
            expect(consumer, "initiated ");
            expect(consumer, "handshakeSuccess ");
            // Plain HTTP bytes sent to the TLS port make the handshake fail, which is reported as
            // handshakeFailed.
            try (Socket plain = new Socket("localhost", config.getSslport())) {
                plain.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Reading one byte waits for the server to answer or close before the socket is
                // closed.
                plain.getInputStream().read();
            }
            expect(consumer, "handshakeFailed ");
        }
    }

    @Test
    void ldapsLoginToAnUntrustedServerIsReported() throws Exception {
        // an LDAPS server whose certificate, the web server's own self-signed one, is in no truststore
        InMemoryDirectoryServerConfig dsConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The LDAPS listener serves the web server's own key from the working keystore; no trust
        // manager is given because the listener only serves.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(new File(working, "keystore"), "changeit".toCharArray()),
                null);
        // Port 0 lets the system choose a free port, which is read back through getListenPort.
        dsConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps",
                InetAddress.getByName("127.0.0.1"), 0, ssl.createSSLServerSocketFactory(), null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(dsConfig);
        ds.startListening();
        // The LDAP config for the working folder is replaced with one version 3 domain named sec
        // at the LDAPS URL.
        LdapConfigFactory.getConfig(working).loadDataFromXmlStream(new ByteArrayInputStream(("<ldap><domain "
                + "version=\"3\"><name>sec</name><url>ldaps://127.0.0.1:" + ds.getListenPort() + "</url><searchbase>"
                + "dc=example,dc=com</searchbase></domain></ldap>").getBytes(StandardCharsets.UTF_8)));
        try (Connection jms = TestSupport.jms(config.getMessageBrokerPort())) {
            Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Both consumers exist before the login, so neither report is missed.
            MessageConsumer audit = session.createConsumer(session.createTopic("secureServerConnection"));
            MessageConsumer tls = session.createConsumer(session.createTopic("tlsHandshakeFailure"));
            // The login returns no identity when the TLS connection to the directory fails.
            assertNull(new LdapLoginService(working, true).login("alice@sec", "alicepw", null));
            // The audit reports are JSON text: first initiated for serverType ldap, then failed.
            expect(audit, "{\"action\":\"initiated\",\"serverType\":\"ldap\"");
            expect(audit, "{\"action\":\"failed\"");
            // The handshake failure arrives separately, as an object whose text begins with the
            // TLS connection line.
            ObjectMessage failure = (ObjectMessage) tls.receive(20_000);
            assertTrue(failure.getObject().toString().startsWith("TLS connection from "), failure.getObject()
                    .toString());
        } finally {
            // shutDown(true) also closes open connections, and it runs even when an assertion
            // fails.
            ds.shutDown(true);
        }
    }
}
