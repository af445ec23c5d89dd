/*
 * Runs the web server as a Windows service through winrun4j's AbstractService. serviceMain reads
 * the config path from the config.file system property, logs every system property, then loads
 * WSConfig and starts the WebServer singleton. It then waits on syncOb until serviceRequest, on a
 * stop or shutdown control, sets the inherited shutdown flag and notifies. The server is then shut
 * down and the JVM exits.
 */
package com.dalritra.aa.webserver;

import com.dalritra.aa.webserver.server.WSConfig;
import com.dalritra.aa.webserver.server.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

/**
 * Implement a Windows Service wrapper for the WebServer.
 * 
 *
 */
public class WebServerService extends AbstractService {
	private final Object syncOb = new Object();

	@Override
	public int serviceMain(String[] args) throws ServiceException {
		try {
			// Without the config.file property, new File(null) throws a NullPointerException,
			// which the catch turns into exit status 1.
			String propString = System.getProperty("config.file");
			File f = new File(propString);
			Package pkg = Main.class.getPackage();
			String tmp = pkg.getImplementationVersion();
			String buildnum = tmp == null ? "0" : tmp;
			tmp = pkg.getSpecificationVersion();
			String libver = tmp == null ? "0.0" : tmp;
			System.out.println("Web Container Version: " + libver + "-" + buildnum);
			System.out.println("Using config file: " + f.getAbsolutePath());
			System.out.println("Using Env START ****************");
			Properties sysProps = System.getProperties();
			for (Map.Entry<Object, Object> entry : sysProps.entrySet()) {
				String v = entry.getValue() == null ? "null" : entry.getValue().toString();
				System.out.println(entry.getKey() + "=" + v);
			}
			System.out.println("Env END ****************");
			if (f.exists() == false) {
				System.out.println("Config file not found, exiting ");
				throw new Exception("No config file found");
			}
			FileInputStream in = new FileInputStream(f);
			WSConfig config = new WSConfig();
			config.loadDataFromXmlStream(in);
			WebServer.init(config);
			System.out.println("Starting web server at " + new Date());
			WebServer server = WebServer.getInstance();
			server.start();
			System.out.println("Web Server Started at " + new Date());

			// Wait until a stop or shutdown request arrives
			synchronized (syncOb) {
				// Checking the flag in a loop under the lock handles spurious wakeups and a stop
				// that arrives before wait is reached.
				while (shutdown == false) {
					syncOb.wait();
				}
			}
			System.out.println("Stopping Web Server at " + new Date());
			server.shutdown();
			System.out.println("Stopped Web Server at " + new Date());
		} catch (Throwable t) {
			t.printStackTrace();
			t.printStackTrace(System.out);
			// A failed start or stop ends the JVM with a failure status the service manager sees.
			System.exit(1);
		}
		// Force termination of any threads still running.
		System.exit(0);
		return 0;
	}

	@Override
	public int serviceRequest(int control) throws ServiceException {
		// Every control code is logged; only stop and shutdown act, and 0 is returned for all of
		// them.
		System.out.println("Web Server received Control Signal: " + control + " at " + new Date());
		switch (control) {
		case SERVICE_CONTROL_STOP:
		case SERVICE_CONTROL_SHUTDOWN:
			// Received a stop or shutdown signal. This happens from the service system
			// itself
			System.out.println("Web Server Handling a stop request at " + new Date());
			synchronized (syncOb) {
				// The flag is set while holding the same lock serviceMain waits on, so the waiting
				// loop cannot miss the change.
				this.shutdown = true;
				syncOb.notifyAll();
			}
			break;
		default:
			break;
		}
		return 0;
	}

}
