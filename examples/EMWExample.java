/*
 * Drives a full EMW launch from the caller's side in a fixed order: launchWeb starts the server
 * with two arrays, addDevice and removeDevice change the device list while it runs,
 * reloadSSLContext is answered over the message broker, and stopServer ends it before the JVM is
 * exited.
 */
import com.dalritra.aa.webserver.server.WebServerMessageBrokerClient;
import com.dalritra.aa.webserver.server.emwintegration.ConfiguredArray;
import com.dalritra.aa.webserver.server.emwintegration.EMWLaunchWrapper;

import java.util.List;

import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * A caller's part of the EMW launch: starts the server from the bundled templates with two arrays,
 * adds a third array to the /devmgr device manager and removes it again, reloads the SSL context
 * and stops the server. Run it in its own folder (it writes ./wsconfig.xml, working/ and data/) with
 * the device manager webapp at data/webapps/devmgr; see the README.
 */
public class EMWExample {
    public static void main(String[] args) throws Exception {
        EMWLaunchWrapper wrapper = new EMWLaunchWrapper();
        wrapper.launchWeb("example-password", List.of(
                array("array1", "600A098000AAAA0000000001", "192.0.2.11", "192.0.2.12"),
                array("array2", "600A098000AAAA0000000002", "192.0.2.21", "192.0.2.22")));
        System.out.println("Server started; user rw logs in with password example-password");

        wrapper.addDevice(array("array3", "600a098000aaaa0000000003", "192.0.2.31", ""));
        // Removal is by WWN, the same string that was given to addDevice above.
        wrapper.removeDevice("600a098000aaaa0000000003");

        // The reload runs on the broker; the server answers on sslContextReloadComplete when done.
        Session session = WebServerMessageBrokerClient.getInstance().getConnection()
                .createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The consumer is made before reloadSSLContext because a JMS topic without durable
        // subscriptions delivers only to consumers that exist when a message is published, so an
        // answer sent before this line would be lost.
        MessageConsumer done = session.createConsumer(session.createTopic("sslContextReloadComplete"));
        wrapper.reloadSSLContext();
        // receive returns null when nothing arrives within 30000 ms, which selects the second
        // message.
        System.out.println(done.receive(30000) != null ? "SSL context reloaded" : "No SSL reload answer in 30 s");
        session.close();

        wrapper.stopServer();
        System.out.println("Server stopped");
        // The broker client's session threads would keep the JVM alive for another 30 s.
        System.exit(0);
    }

    /**
     * Builds one array entry through its setters; the example passes an empty string as controller
     * B's address for array3.
     */
    private static ConfiguredArray array(String name, String wwn, String ipA, String ipB) {
        ConfiguredArray array = new ConfiguredArray();
        array.setArrayName(name);
        array.setArrayWWN(wwn);
        array.setCtlAIP(ipA);
        array.setCtlBIP(ipB);
        return array;
    }
}
