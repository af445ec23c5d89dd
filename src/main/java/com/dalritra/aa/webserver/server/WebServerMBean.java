package com.dalritra.aa.webserver.server;

/**
 * Management operations and thread pool figures for the web server. Under the JMX standard MBean
 * naming rule, the implementing class has to be named WebServer.
 */
public interface WebServerMBean
{
	/**
	 * Restart the Ssl Connectors. This will restart ssl connectors
	 * using whatever is currently in the web server config
	 */
	void restartSslConnectors();
	/**
	 * Shutdown this web server 
	 */
	void shutdown();
	/**
	 * Stop the specified web application so that 
	 * a new war can be installed, etc.
	 * @param path  Path name of the web app.
	 */
	void stopWebApp(String path);
	/**
	 * Restart the specified web app.
	 * @param path  Path name of the web app
	 */
	void startWebApp(String path);
	
	/**
	 * Get list of files in the war file directory
	 * Compare this to the list of currently installed web apps
	 * and install any war files that have been added to 
	 * track with the current config.
	 * @throws Exception
	 */
	void reloadWebApps() throws Exception;

    String debugAllocMemory(int tokens);

    void simulateOffHeapMemoryLeak(int numberOfMegabytes);

    void clearOffHeapMemoryLeak();
	
	/**
	 * Gets the current number of threads in the pool. This
	 * includes idle and active.
	 *
	 * @return number of threads in the pool
	 */
	int getCurrentThreadCount();
	/**
	 * Configured maximum threads
	 *
	 * @return maximum number of threads
	 */
	int getMaxThreadCount();
	/**
	 * Gets number of idle threads in the pool
	 *
	 * @return number of idle threads
	 */
	int getIdleThreadCount();
	/**
	 * Simple boolean check on whether the server is running low
	 * on available threads.
	 * 
	 * @return true if low on threads
	 */
	boolean isLowOnThreads();

}
