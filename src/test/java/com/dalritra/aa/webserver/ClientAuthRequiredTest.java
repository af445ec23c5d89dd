/*
 * Starts a server whose TLS port requires a client certificate and checks that a raw TLS GET sent
 * without one ends in an IOException.
 */
package com.dalritra.aa.webserver;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalritra.aa.webserver.server.WSConfig;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** J3 with clientauth required: a client without a certificate is refused. */
class ClientAuthRequiredTest {
    @Test
    void clientWithoutCertificateRefused() throws Exception {
        WSConfig config = TestSupport.config(TestSupport.newDir("required"),
                "<sslport clientauth=\"required\">" + TestSupport.freePort() + "</sslport>");
        TestSupport.start(config);
        assertThrows(IOException.class, () -> TestSupport.tlsGet(config.getSslport()));
    }
}
