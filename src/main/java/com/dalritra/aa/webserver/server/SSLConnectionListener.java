/*
 * Audits TLS client connections by turning Jetty connection open and close events and SSL
 * handshake results into short text messages. Each message is published to one broker topic. Each
 * callback catches and logs its own exceptions, so audit failures never reach Jetty's connection
 * handling. All four callbacks build a "host:port" string and pass it, with an action word and an
 * optional failure reason, to sendAuditLogMessage.
 */
package com.dalritra.aa.webserver.server;

import java.net.InetSocketAddress;

import javax.annotation.Nullable;
import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty only calls these methods if the listener is added to a connector or SSL connection
 * factory.
 */
public class SSLConnectionListener implements Connection.Listener, SslHandshakeListener {

    private static final Logger LOG = LoggerFactory.getLogger(SSLConnectionListener.class);

    private static final String ACTION_INITIATED = "initiated";
    private static final String ACTION_TERMINATED = "terminated";
    private static final String ACTION_HANDSHAKE_SUCCESS = "handshakeSuccess";
    private static final String ACTION_HANDSHAKE_FAILED = "handshakeFailed";

    /**
     * All four actions go to this single topic and differ only in the leading action word.
     */
    private static final String SSL_CLIENT_CONNECTION_TOPIC = "secureClientConnection";
    private static final String PORT_SEPARATOR = ":";

    // Connection.Listener methods
    @Override
    public void onOpened(Connection connection) {
        try {
            // Connection events fire for plain connections too. Only SslConnection instances are
            // audited.
            if (connection instanceof SslConnection) {
                InetSocketAddress remoteConnection = connection.getEndPoint().getRemoteAddress();
                String remoteAddress = remoteConnection.getAddress().getHostAddress()
                        + PORT_SEPARATOR + remoteConnection.getPort();

                sendAuditLogMessage(ACTION_INITIATED, remoteAddress, "");
            }
        } catch (Exception exception) {
            LOG.warn("Error onInitiated", exception);
        }
    }

    @Override
    public void onClosed(Connection connection) {
        try {
            if (connection instanceof SslConnection) {
                InetSocketAddress remoteConnection = connection.getEndPoint().getRemoteAddress();
                String remoteAddress = remoteConnection.getAddress().getHostAddress()
                        + PORT_SEPARATOR + remoteConnection.getPort();

                sendAuditLogMessage(ACTION_TERMINATED, remoteAddress, "");
            }
        } catch (Exception exception) {
            LOG.warn("Error onTerminated", exception);
        }
    }

    // SslHandshakeListener methods
    @Override
    public void handshakeSucceeded(SslHandshakeListener.Event event) {
        try {
            SSLEngine sslEngine = event.getSSLEngine();
            // Unlike open and close, the address here comes from the SSLEngine. If the engine was
            // created without peer information, JSSE reports host null and port -1, which gives
            // "null:-1".
            String remoteAddress = sslEngine.getPeerHost() + PORT_SEPARATOR + sslEngine.getPeerPort();

            sendAuditLogMessage(ACTION_HANDSHAKE_SUCCESS, remoteAddress, "");
        } catch (Exception exception) {
            LOG.warn("Error onHandshakeSuccess", exception);
        }
    }

    @Override
    public void handshakeFailed(SslHandshakeListener.Event event, Throwable failure) {
        try {
            SSLEngine sslEngine = event.getSSLEngine();
            String remoteAddress = sslEngine.getPeerHost() + PORT_SEPARATOR + sslEngine.getPeerPort();

            // failure.getMessage() may be null. sendAuditLogMessage then omits the reason.
            sendAuditLogMessage(ACTION_HANDSHAKE_FAILED, remoteAddress, failure.getMessage());
        } catch (Exception exception) {
            LOG.warn("Error onHandshakeFailed", exception);
        }
    }

    private void sendAuditLogMessage(String action, String remoteAddress, @Nullable String failureMessage) {
        LOG.trace("SSL connection {}, remote: {}", action, remoteAddress);
        String message = action + " " + remoteAddress;

        if (failureMessage != null && !failureMessage.isEmpty()) {
            message = message + " " + failureMessage;
        }
        WebServerMessageBrokerClient webServerMessageBrokerClient = WebServerMessageBrokerClient.getInstance();
        // The message is sent through the shared broker client instance. Any exception it throws
        // propagates to the caller's catch block.
        webServerMessageBrokerClient.sendTextMessage(SSL_CLIENT_CONNECTION_TOPIC, message, 0L);
    }
}
