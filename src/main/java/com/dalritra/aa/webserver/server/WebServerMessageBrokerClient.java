/*
 * Process-wide singleton JMS client for an ActiveMQ broker, plus the topic and queue names that
 * senders and listeners share. init must run before getInstance, which throws until then. shutdown
 * clears the instance and closes the connection, after which init can create a new one.
 * sendTextMessage opens a session for each message, publishes a non-persistent text message to a
 * topic and closes the session again.
 */
package com.dalritra.aa.webserver.server;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQPrefetchPolicy;
import org.apache.activemq.ActiveMQSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerMessageBrokerClient {
	
	private static final Logger LOG = LoggerFactory.getLogger(WebServerMessageBrokerClient.class);

    /**
     * Destination names on the broker; publishers and subscribers must use the same strings to
     * reach each other.
     */
    public static final String UPDATE_QUEUE_REQ = "update-queue-req";
    public static final String UPDATE_QUEUE_RESP = "update-queue-resp";
    public static final String WEBSERVER_TOPIC = "webserverevents";
    public static final String SSL_RELOAD__TOPIC = "sslreload";
    public static final String LDAP_RELOAD_TOPIC = "ldapreload";
    public static final String SHA256_RELOAD_TOPIC = "sha256reload";
    public static final String LDAP_CONNECTION_LOST_TOPIC = "ldapconlost";
    public static final String LDAP_CONNECTION_RESTORED_TOPIC = "ldapconrestored";
    public static final String INVALIDATE_SESSIONS = "invalidatesessions";
    public static final String INVALIDATE_SAML_SESSIONS = "invalidatesamlsessions";
    public static final String SESSION_SETTINGS_RELOAD_TOPIC = "sessionsettingsreload";
    public static final String UPDATE_SAML_STATE = "updatesamlstate";
    public static final String UPDATE_SERVER_SETTINGS_TOPIC = "updateserversettings";

    public enum UpdateMessageTypes {
        stagedWarVersions,
        currentWarVersions,
        statrDownload,
        downloadStatus,
        installUpdates,
        updatesInstalled
    }

    /**
     * Read and written only inside the synchronized static methods, which lock on the class.
     */
    private static WebServerMessageBrokerClient ourInstance;

    private Connection connection;

    /**
     * A later call is a no-op even with a different port: init(61616) followed by init(0) keeps
     * the nio connection to port 61616.
     */
    public static synchronized void init(int brokerPort) throws Exception{
        if(ourInstance != null){
            return;
        }
        ourInstance = new WebServerMessageBrokerClient(brokerPort);
    }

    public static synchronized WebServerMessageBrokerClient getInstance() {
        if (ourInstance == null) {
            throw new IllegalStateException("Must call MessageBroker Client:Init first");
        }
        return ourInstance;
    }

    public static synchronized void resetInstance() {
        ourInstance = null;
    }

    /**
     * A port of zero or below, such as -1, selects the in-VM broker address instead of a TCP nio
     * connection on localhost.
     */
    private WebServerMessageBrokerClient(int brokerPort) throws Exception {
    	ActiveMQConnectionFactory factory;
    	if ( brokerPort > 0 ) {
        	factory = new ActiveMQConnectionFactory("nio://localhost:"+brokerPort);
    	} else {
        	factory = new ActiveMQConnectionFactory("vm://localhost");
    	}
        ActiveMQPrefetchPolicy prefetchPolicy = new ActiveMQPrefetchPolicy();
        // A prefetch of 1 lets the broker push only one unacknowledged message at a time to each
        // consumer on this connection.
        prefetchPolicy.setAll(1);
        factory.setPrefetchPolicy(prefetchPolicy);
        // ObjectMessage bodies may hold java.util collections, e.g. the invalidatesamlsessions
        // ArrayList; ActiveMQ trusts only java.lang and its own packages by default.
        List<String> trustedPackages = new ArrayList<>(factory.getTrustedPackages());
        trustedPackages.add("java.util");
        factory.setTrustedPackages(trustedPackages);
        // Boolean.getBoolean reads the system property "com.ni.unittests". When it is "true", no
        // connection is made, and getConnection returns null.
        boolean inUnitTests = Boolean.getBoolean("com.ni.unittests");
        if(!inUnitTests) {
            connection = factory.createConnection();
            // Starting the connection is needed before consumers created on it receive messages.
            connection.start();
        }
    }

    /**
     * The instance is cleared first, so getInstance throws until init runs again. Errors while
     * closing are only logged.
     */
    public void shutdown() {
        resetInstance();
        if(connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
            	LOG.info("Error shutting down Message Broker Client",e);
            }
        }
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Errors while sending are logged and not rethrown, so the caller cannot tell whether the
     * message was published.
     */
    public void sendTextMessage(String topicName, String message, long timeToLive) {
        ActiveMQSession session = null;
        try {
            session = (ActiveMQSession) connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic(topicName);
            // An unidentified publisher takes its destination in each publish call, which here is
            // the topic created above.
            TopicPublisher publisher = session.createPublisher(null);
            TextMessage textMessage = session.createTextMessage(message);
            // NON_PERSISTENT messages are not stored by the broker; timeToLive is in milliseconds,
            // and 0 means the message never expires.
            publisher.publish(topic, textMessage, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, timeToLive);
        } catch (JMSException e) {
        	LOG.error("Error sending to local MQ",e);
        } finally {
            // Closing the session also closes the publisher created from it.
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    LOG.warn("Unable to close the session", e);
                }
            }
        }
    }
}
