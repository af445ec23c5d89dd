/*
 * Wraps one ActiveMQ BrokerService: the constructor sets the name, data directory and optional
 * connector, start blocks until the broker is up and stop blocks until it is down.
 */
package com.dalritra.aa.webserver.server;

import java.io.File;

import org.apache.activemq.broker.BrokerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded ActiveMQ broker named "localhost", so the vm://localhost transport reaches it. A port
 * above 0 also opens nio://localhost:port for clients outside this JVM. Broker data is kept under
 * the working directory.
 */
public class MessageServer {
    private static final Logger LOG = LoggerFactory.getLogger(MessageServer.class);

    private final BrokerService broker = new BrokerService();

    public MessageServer(int port, File workingDir, boolean isEmbedded) throws Exception {
        broker.setBrokerName("localhost");
        broker.setDataDirectoryFile(new File(workingDir, "activemq-data"));
        // JMX is off, so the broker registers no management beans.
        broker.setUseJmx(false);
        // Non-persistent: messages live only in memory and are gone after stop.
        broker.setPersistent(false);
        if (port > 0) {
            broker.addConnector("nio://localhost:" + port);
        }
    }

    /**
     * Returns once the broker accepts connections.
     */
    public void start() throws Exception {
        broker.start();
        broker.waitUntilStarted();
        LOG.info("Message broker started");
    }

    public void stop() {
        try {
            broker.stop();
            broker.waitUntilStopped();
        } catch (Exception e) {
            // Errors are logged rather than thrown, so callers that are shutting down continue
            // past a failed stop.
            LOG.info("Error stopping message broker", e);
        }
    }
}
