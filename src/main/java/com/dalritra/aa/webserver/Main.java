/*
 * Starts the web server from an XML configuration file, then parks the main thread so the process
 * stays up. parseCmdLine fills three static override fields and chooses the config path. main
 * loads WSConfig and applies each override only if it names an existing directory. It then
 * initialises and starts the WebServer singleton and waits on sync. Each failure exits with its
 * own negative status, from -1 to -5.
 */
package com.dalritra.aa.webserver;

import com.dalritra.aa.webserver.server.WSConfig;
import com.dalritra.aa.webserver.server.WebServer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;

/**
 * Main entry point for Jetty server
 *
 *
 */
public class Main {
	/**
	 * main waits on this object once, with no condition, so any notify on it lets main return.
	 */
	@SuppressFBWarnings(value = "BAD_CHECK_OF_WAIT_COND", justification = "07/24/18:Intentional:devuser")
	public static final Object sync = new Object();

	private static File workingOverrideFile = null;
	private static File dataOverrideFile = null;
	private static File configOverride = null;

	/**
	 * Main entry point for Jetty Web Server
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Set first so that graphics classes loaded later run without a display.
		System.setProperty("java.awt.headless", "true");
		try {
			System.setSecurityManager(null);
			File f = parseCmdLine(args);
			Package pkg = Main.class.getPackage();
			String tmp = pkg.getImplementationVersion();
			// The version values come from the jar manifest; without one they fall back to "0" and
			// "0.0".
			String buildnum = tmp == null ? "0" : tmp;
			tmp = pkg.getSpecificationVersion();
			String libver = tmp == null ? "0.0" : tmp;
			System.out.println("Web Container Version: " + libver + "-" + buildnum);
			System.out.println("Using config file: " + f.getAbsolutePath());
			if (f.exists() == false) {
				System.out.println("Config file not found, exiting ");
				System.exit(-1);
			}
			FileInputStream in = new FileInputStream(f);
			WSConfig config = new WSConfig();
			try {
				config.loadDataFromXmlStream(in);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Unable to load config, exiting");
				System.exit(-2);
			}
			// Overrides are applied after loading, so they replace the directories named in the
			// file.
			if (workingOverrideFile != null) {
				if (workingOverrideFile.isDirectory() == false) {
					System.err.println("Working directory override path does not exists");
					System.exit(-3);
				} else {
					config.setWorkingDir(workingOverrideFile.getAbsolutePath());
				}
			}
			if (dataOverrideFile != null) {
				if (dataOverrideFile.isDirectory() == false) {
					System.err.println("Data directory override path does not exists");
					System.exit(-4);
				} else {
					config.setDataDirectory(dataOverrideFile.getAbsolutePath());
				}
			}
			if (configOverride != null) {
				if (configOverride.isDirectory() == false) {
					System.err.println("Config directory override path does not exists");
					System.exit(-5);
				} else {
					config.setConfigDir(configOverride.getAbsolutePath());
				}
			}
			WebServer.init(config);
			System.out.println("Starting web server");
			WebServer server = WebServer.getInstance();
			server.start();
			System.out.println("Web Server Started");

			synchronized (sync) {
				sync.wait();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Parse command line -working=&lt;dir&gt; -data=&lt;dir&gt; -config=&lt;dir&gt; [config file]
	 * 
	 * @param args
	 */
	private static File parseCmdLine(String[] args) {
		File f;
		String wsPath = null;
		for (String s : args) {
			// Only a value with no extra '=' is kept: "-working=a=b" splits into three parts and
			// yields an empty path. Unlike -data and -config, an empty -working value is still
			// stored and later fails the directory check with exit -3.
			if (s.startsWith("-working=")) {
				String[] tmp = s.split("=");
				String x = tmp.length == 2 ? tmp[1] : "";
				workingOverrideFile = new File(x);
				System.out.println("Overriding working dir: " + workingOverrideFile);
			} else if (s.startsWith("-data=")) {
				String[] tmp = s.split("=");
				String x = tmp.length == 2 ? tmp[1] : "";
				if (x.length() > 0) {
					dataOverrideFile = new File(x);
					System.out.println("Overriding data dir: " + dataOverrideFile);
				}
			} else if (s.startsWith("-config")) {
				String[] tmp = s.split("=");
				String x = tmp.length == 2 ? tmp[1] : "";
				if (x.length() > 0) {
					configOverride = new File(x);
					System.out.println("Overriding config dir: " + configOverride);
				}
			} else {
				// Any other argument is the config path; if several appear, the last one wins, and
				// the default is wsconfig.xml in the current directory.
				wsPath = s;
			}
		}
		if (wsPath != null) {
			f = new File(wsPath);
		} else {
			f = new File("wsconfig.xml");
		}
		return f;
	}
}
