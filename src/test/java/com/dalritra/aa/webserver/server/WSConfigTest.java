/*
 * Parses config XML held in strings through loadDataFromXmlStream and writes configs to memory
 * with writeToFile, so both directions run without files. One test checks how single elements and
 * attributes are read. The other loads a config that uses every element, writes it, reads that
 * back, and demands equal configs and identical text.
 */
package com.dalritra.aa.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.util.security.Password;
import org.junit.jupiter.api.Test;

/**
 * The config file as Main reads it, and as writeToFile writes it back.
 */
class WSConfigTest {

    private static WSConfig load(String xml) throws Exception {
        WSConfig config = new WSConfig();
        config.loadDataFromXmlStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return config;
    }

    private static String write(WSConfig config) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.writeToFile(out);
        // The bytes are decoded as UTF-8, matching how load encodes its input.
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void readsTheDocumentedElements() throws Exception {
        // Passwords come in two forms: the keystore and adminuser values are encoded with Jetty's
        // Password helper, while the truststore value is plain, and the getters below return plain
        // text for both. The env element without a key attribute is dropped from the env entries.
        WSConfig config = load("<config version=\"1\"><port>8080</port><sslport clientauth=\"Required\">8443"
                + "</sslport><keystore password=\"" + Password.obfuscate("ks-pw") + "\">ks</keystore>"
                + "<truststore password=\"plain-pw\">ts</truststore><adminuser password=\""
                + Password.obfuscate("admin-pw") + "\">root</adminuser><userauth>LDAP</userauth><env-entries>"
                + "<env key=\"a\">1</env><env>no key</env></env-entries></config>");
        // The clientauth value Required is matched ignoring case, unlike userauth names.
        assertEquals(WSConfig.ClientAuth.required, config.getClientAuth());
        assertEquals(8443, config.getSslport());
        assertEquals("ks-pw", config.getKeyStorePassword());
        assertEquals("plain-pw", config.getTrustStorePassword());
        assertEquals("root", config.getAdminUserId());
        assertEquals("admin-pw", config.getAdminPassword());
        // names are case-sensitive, an unknown one falls back to passwordFile
        assertEquals(WSConfig.UserAuth.passwordFile, config.getUserAuth());
        assertEquals(Map.of("a", "1"), config.getEnvEntries());
        // An sslport without a clientauth attribute gives none.
        assertEquals(WSConfig.ClientAuth.none, load("<config><sslport>1</sslport></config>").getClientAuth());
    }

    @Test
    void writeToFileReadsBackTheSameConfig() throws Exception {
        WSConfig config = load("<config><interfaces><interface>127.0.0.1</interface></interfaces><port>1</port>"
                + "<msgqueue-port>3</msgqueue-port><http-redirect>true</http-redirect><embedded>true</embedded>"
                + "<sslport clientauth=\"request\">2</sslport><keystore password=\"k\">ks</keystore>"
                + "<truststore password=\"t\">ts</truststore><exlude-protocols>SSLv3</exlude-protocols>"
                + "<workingdir>w</workingdir><datadir>d</datadir><logdir>l</logdir><warfilesdir>wd</warfilesdir>"
                + "<appkey>app</appkey><updateurl>http://u/</updateurl><enable-auto-update>true"
                + "</enable-auto-update><adminuser password=\"secret\">boss</adminuser><userauth>md5File"
                + "</userauth><warfiles><warfile>a.war</warfile></warfiles><env-entries><env key=\"x\">y</env>"
                + "</env-entries></config>");
        String written = write(config);
        WSConfig back = load(written);

        // Whatever form writeToFile stores the admin password in, reading it back yields the plain
        // value.
        assertEquals("secret", back.getAdminPassword());
        assertEquals(3, back.getMessageBrokerPort());
        assertTrue(back.isHttpRedirect());
        assertTrue(back.isEmbedded());
        assertEquals(config, back);
        // Writing the reread config gives the same text, so the output does not change between
        // writes of equal configs.
        assertEquals(written, write(back));
    }
}
