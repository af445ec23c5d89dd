/*
 * Starts and runs a Jetty-based HTTP/HTTPS web server as a process-wide singleton, along with an
 * optional message broker whose topics trigger reloads while the server runs. init runs the
 * private constructor once; the constructor resolves and creates the working, data, config, log,
 * database and temporary directories, keeps a server UUID on disk, registers the instance as a
 * platform MBean, writes thread-pool sizes into system properties and installs a shutdown hook.
 * start then brings up the broker, its client and the upgrade manager, and subscribes one listener
 * per reload topic. It then calls startWeb, which builds key and trust stores, connectors, JNDI
 * entries, the login service and one web application context per discovered war or directory.
 * Fields filled during startup, such as server, keyStoreFile, serviceToUse and sessionCache, are
 * read later by the broker handlers and the MBean operations, so those operations expect startWeb
 * to have run.
 */
package com.dalritra.aa.webserver.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalritra.aa.webserver.update.ChainedTrustManager;
import com.dalritra.aa.webserver.update.UpgradeManagerFactory;
import com.dalritra.aa.webserver.utils.CryptoUtils;
import com.dalritra.aa.webserver.utils.KeytoolWrapper;
import com.dalritra.aa.webserver.utils.WebServerUtils;

import devmgr.api.model.ldap.LdapConfiguration;
import devmgr.api.model.settings.CertRevocatSettings;
import devmgr.api.model.settings.SettingsConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.fips.FipsDRBG;
import org.bouncycastle.crypto.fips.FipsStatus;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.quickstart.QuickStartWebApp;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.resource.JarResource;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the operations exposed through WebServerMBean; the constructor is private, so the
 * only instance is the one init stores in the static field and getInstance returns.
 */
public class WebServer implements WebServerMBean {
    private static final Logger LOG = LoggerFactory.getLogger(WebServer.class);
    /**
     * Idle timeout in milliseconds given to the Jetty QueuedThreadPool; with a minimum of zero
     * threads, any thread idle for 60 seconds can be reclaimed.
     */
    private static final int THREAD_IDLE_TIMEOUT = 60_000;
    /**
     * Bare file names that initDirectories, getUserFile and initializeLdapConfig resolve against
     * workingDirFile; users.properties is also looked up under configDirFile.
     */
    private static final String USER_PROPERTIES_FILE = "users.properties";
    private static final String LDAP_JSON_FILE = "ldap.json";
    private static final String LDAP_XML_FILE = "ldap.xml";
    private static final String SETTINGS_FILE = "settings.json";
    /**
     * Topic names used for outgoing text messages in handleSslReloadMessage: the first is sent
     * only by an embedded server that had to regenerate its keystore, the second after every
     * connector restart.
     */
    private static final String KEYSTORE_INITIALIZE_MCR_TOPIC = "keystoreInitializeMCR";
    private static final String SSL_CONTEXT_RELOAD_COMPLETE = "sslContextReloadComplete";
    /**
     * Certificate CN used when the local host name can't be found or fails
     * isHostnameValidForKeytool, and when an embedded server has no wan0 or wan1 address.
     */
    private static final String DEFAULT_HOSTNAME = "localhost";
    /**
     * System property that initializeRandom sets to pass, fail or error, depending on the outcome
     * of the FIPS self-test.
     */
    private static final String FIPS_SELFTEST_STATUS = "fips.selftest.status";

    //max number of sessions held by the session cache
    private static final int MAX_SESSIONS = 1000;

    //max sessions per user kept during session cleanup
    private static final int SESSION_CLEANUP_MAX_SESSIONS_PER_USER = 250;
    /**
     * Seven days in milliseconds (604,800,000), passed with the neighbouring limits to the
     * RateLimitedSessionCache built for /devmgr; that class decides how each limit is applied.
     */
    private static final long SESSION_CLEANUP_OLDEST_SESSION_MS = TimeUnit.DAYS.toMillis(7);
    /**
     * Last of the cleanup limits handed to the RateLimitedSessionCache constructor in
     * setupHandlers.
     */
    private static final int SESSION_CLEANUP_OLDEST_SESSIONS_EXTRA = 100;

    /**
     * Upper bound for the computed Jetty pool size on a non-embedded server, and the default
     * passed to WebServerProperties.getInteger when the size comes from an env entry.
     */
    private static final int WEBSERVER_MAX_THREAD_COUNT = 200;
    /**
     * Fixed Jetty pool size for an embedded server that has no configured thread count.
     */
    private static final int WEBSERVER_MAX_THREAD_COUNT_EMBEDDED = 25;

    /**
     * Cap shared by the three REST API pool sizes that setWebserverSystemProperties computes from
     * the processor count on a non-embedded server.
     */
    private static final int REST_API_MAX_POOL_THREAD_COUNT = 32;
    /**
     * Fixed REST API pool sizes for embedded servers: blocking 6, blocking scheduled 1,
     * non-blocking 2; each applies only when its env entry is absent.
     */
    private static final int REST_API_MAX_BLOCKING_POOL_THREAD_COUNT_EMBEDDED = 6;
    private static final int REST_API_MAX_BLOCKING_SCHEDULED_POOL_THREAD_COUNT_EMBEDDED = 1;
    private static final int REST_API_MAX_NON_BLOCKING_POOL_THREAD_COUNT_EMBEDDED = 2;

    //web server instance
    private static WebServer instance;

    //server config
    WSConfig config;

    //readwrite working directories
    File dbDir;
    /**
     * Set by initKeystoresTruststores during startWeb; until then it is null, which is why
     * bindToJndi and the constructor path never load it.
     */
    File keyStoreFile;

    /**
     * Configured keystore password, or a fixed default when the configured value is null or empty;
     * it is used both to open the store and to recover its keys.
     */
    String keyStorePassword;

    /**
     * Directory bound to JNDI as logDirectory; it comes from the configured log dir or defaults to
     * logs under the working directory.
     */
    File logDir;

    //truststore file specified for the current server
    File trustStoreFile;

    /**
     * Password for trustStoreFile, chosen the same way as keyStorePassword.
     */
    String trustStorePassword;

    //default truststore provided for the java runtimes
    File defaultTrustStoreFile;

    /**
     * Always the fixed default password, set in initKeystoresTruststores for the JDK trust store.
     */
    String defaultTrustStorePassword;
    /**
     * Scanned for wars and exploded directories at the lowest precedence in findWebApps; it is the
     * configured war dir or webapps under the data dir.
     */
    File readOnlyAppsDir;
    /**
     * Always webapps under the working dir; its directories and, when it is not the same path as
     * readOnlyAppsDir, its wars take precedence over readOnlyAppsDir.
     */
    File updateAppsDir;
    /**
     * Deleted and recreated by initDirectories at every start; mkContextTmpDir extracts each war
     * into a subdirectory named after its context.
     */
    File tmpdir;
    /**
     * Root for writable state: UUID file, keystores, users and settings files, LDAP config,
     * persisted sessions, database and tmp.
     */
    File workingDirFile;
    /**
     * Defaults to the working dir when unconfigured; it is the parent of the default config and
     * webapps directories.
     */
    File dataDirFile;
    /**
     * Second place getUserFile looks for users.properties on a non-embedded server.
     */
    File configDirFile;
    /**
     * Resolved once in initDirectories; reloadSha256Properties reloads this path, even if startWeb
     * later resolved a different file.
     */
    File userPropFile;
    /**
     * settings.json in the working dir; getSettingsConfiguration reads it again on every call, so
     * edits show up at the next read.
     */
    File settingsFile;

    /**
     * Written only by handleUpdateSamlState from the broker thread and read through isSamlEnabled;
     * it starts false on every run.
     */
    boolean samlEnabled = false;


    //login and ldap
    LoginService serviceToUse = null;

    //jetty stuff
    private Server server;

    //enclosed message server.
    private MessageServer msgServer;

    //unique serverUUID
    private String serverUUID;

    //session object used to listen for broker messages
    private Session msgBrokerSession;

    /**
     * Computed once in the constructor; it is true only for an embedded server on which
     * isRunningOnController resolves its probe host.
     */
    private boolean isOnController;

    /**
     * Size of the Jetty pool built in startWeb, set by setWebserverSystemProperties and reported
     * by getMaxThreadCount.
     */
    private int maxThreadCount;

    /**
     * Created only in setupHandlers for a /devmgr context, so every session handler that uses it
     * checks for null first; reloadWebApps replaces it when /devmgr is found again.
     */
    private RateLimitedSessionCache sessionCache;

    /**
     * start of tooling section, use this to help during development
     */
    private List<byte[]> allocList;
    /**
     * Direct buffers added by simulateOffHeapMemoryLeak; they stay reachable until
     * clearOffHeapMemoryLeak empties the list.
     */
    private List<ByteBuffer> offHeapMemoryLeak;

    /**
     * Creates a new webserver instance
     *
     * @param config : Configuration to use to run this webserver instance
     * @throws Exception : thrown if something catastrophic occurs during instance creation
     */
    private WebServer(WSConfig config) throws Exception {
        // The constructor runs its steps in dependency order: directories before the UUID file and
        // system properties, since both read workingDirFile and dbDir.
        this.config = config;
        // Must be computed before the redirect below, and it depends only on config.
        isOnController = isRunningOnController();

        // Any directory that can't be created, or exists as a plain file, throws here and aborts
        // init, so no instance is stored.
        initDirectories();

        // serverUUID is set here and later bound into JNDI by bindToJndi.
        checkAndMakeUUID(workingDirFile);

        logWsConfigFlags(config);

        // Only on the controller are the standard streams redirected and the FIPS random source
        // set up.
        if (isOnController) {
            LOG.info("Redirecting stdout and stderr to trace log.");

            // The PrintStreams encode in UTF-8 to match LogStream's decoding, so each printed line
            // reaches LogStream byte by byte and is logged when its newline arrives.
            System.setOut(new PrintStream(new LogStream(LogStream.Level.INFO, "stdout: "), false, "UTF-8"));
            System.setErr(new PrintStream(new LogStream(LogStream.Level.WARN, "stderr: "), false, "UTF-8"));

            // Runs after the stream redirect, so output from the FIPS setup also ends up in the
            // trace log.
            initializeRandom();
        }

        // A registration failure is only logged, so startup continues without the MBean.
        initMBean();

        // Must run before startWeb, since it sets maxThreadCount, which sizes the Jetty pool.
        setWebserverSystemProperties();

        // Boolean.getBoolean reads a JVM system property; when it is true, msgServer stays null
        // and start skips the broker, the listeners and the upgrade manager.
        if (Boolean.getBoolean("eventbroker.disable")) {
            LOG.info("Disabling the event broker.");
        } else {
            // Only the broker object is created here; start is what starts it, on the configured
            // broker port.
            msgServer = new MessageServer(config.getMessageBrokerPort(), workingDirFile, config.isEmbedded());
        }

        try {
            // At this point SSLContext.getDefault is still the JVM's default; mkContextFactory
            // later replaces it with the server's own context.
            String[] cipherSuites = SSLContext.getDefault().getSocketFactory().getSupportedCipherSuites();
            // Sorted only so the logged list is stable and easy to scan.
            Arrays.sort(cipherSuites);

            LOG.info("Supported ssl cipher suites: \n   {}", String.join(",\n   ", cipherSuites));
        } catch (NoSuchAlgorithmException e) {
            LOG.warn("Failed to get the list of enabled ssl cipher suites");
        }

        // Logs how many security providers are installed and each name with its version, which
        // shows whether the FIPS provider is present.
        LOG.info("Found {} security providers:", Security.getProviders().length);
        for (Provider provider : Security.getProviders()) {
            LOG.info("Provider {} {}", provider.getName(), provider.getVersion());
        }

        // The hook calls doShutdown at JVM exit; if startWeb never assigned server, the Throwable
        // catch there absorbs the failed stop and the broker is still stopped.
        addShutdownHook();
    }

    /**
     * Turns config env entries and the processor count into system properties and maxThreadCount;
     * only maxThreadCount stays on this instance, and the other values are read through System
     * properties.
     */
    private void setWebserverSystemProperties() {
        // Derby's system home property, pointing its databases at dbDir under the working dir.
        System.getProperties().setProperty("derby.system.home", dbDir.getAbsolutePath());

        // Each optional entry is copied only when present, so a missing key leaves any system
        // property set on the command line untouched.
        if (config.getEnvEntries().containsKey("stats.poll.interval")) {
            String pollInterval = config.getEnvEntries().get("stats.poll.interval");
            System.getProperties().setProperty("stats.poll.interval", pollInterval);
        }

        // Pass the auto support feature phase through as a system property
        if (config.getEnvEntries().containsKey("auto.support.feature.phase")) {
            String autoSupportFeaturePhase = config.getEnvEntries().get("auto.support.feature.phase");
            System.getProperties().setProperty("auto.support.feature.phase", autoSupportFeaturePhase);
        }

        if (config.getEnvEntries().containsKey("mel.max.records.cached.disk")) {
            String melMaxRecordsCachedToDisk = config.getEnvEntries().get("mel.max.records.cached.disk");
            System.getProperties().setProperty("mel.max.records.cached.disk", melMaxRecordsCachedToDisk);

            LOG.info("Max MEL records cached to disk configured: " + melMaxRecordsCachedToDisk);
        }

        // Read once here and shared by all the computed defaults below.
        int availableProcessors = Runtime.getRuntime().availableProcessors();

        // Allow the server thread pool size to be configured, otherwise base it on the number of processors.
        if (config.getEnvEntries().containsKey("webserver.max.thread.count")) {
            String propertyValue = config.getEnvEntries().get("webserver.max.thread.count");
            // webserver.max.thread.count wins when both thread-count keys are present; the value
            // is parsed by WebServerProperties.getInteger, with 200 as its default.
            maxThreadCount = WebServerProperties.getInteger(propertyValue, WEBSERVER_MAX_THREAD_COUNT);
        } else if (config.getEnvEntries().containsKey("webserver.threadpool.max_size")) {
            String propertyValue = config.getEnvEntries().get("webserver.threadpool.max_size");
            maxThreadCount = WebServerProperties.getInteger(propertyValue, WEBSERVER_MAX_THREAD_COUNT);
        } else if (config.isEmbedded()) {
            // An embedded server with no configured size uses a fixed 25 threads, regardless of
            // the processor count.
            maxThreadCount = WEBSERVER_MAX_THREAD_COUNT_EMBEDDED;
        } else {
            // 25 threads per processor, up to WEBSERVER_MAX_THREAD_COUNT.
            int defaultProxyThreadCount = availableProcessors * 25;
            // Worked values: 4 processors give 100 threads, 8 give 200, 16 give 400, which is
            // capped to 200.
            LOG.trace("Default proxy webserver max thread count: " + defaultProxyThreadCount);

            if (defaultProxyThreadCount > WEBSERVER_MAX_THREAD_COUNT) {
                maxThreadCount = WEBSERVER_MAX_THREAD_COUNT;
            } else {
                maxThreadCount = defaultProxyThreadCount;
            }
        }

        // Rest api pool sizes: configured value, embedded default, or scaled on the number of processors
        // up to REST_API_MAX_POOL_THREAD_COUNT.
        String maxBlockingPoolThreadCount;
        if (config.getEnvEntries().containsKey("restapi.blocking.pool.max.thread.count")) {
            // Configured REST pool sizes are copied as text, unparsed; whatever reads the system
            // property has to handle a value that isn't a number.
            maxBlockingPoolThreadCount = config.getEnvEntries().get("restapi.blocking.pool.max.thread.count");
        } else if (config.isEmbedded()) {
            maxBlockingPoolThreadCount = String.valueOf(REST_API_MAX_BLOCKING_POOL_THREAD_COUNT_EMBEDDED);
        } else {
            // Blocking pool to schedule REST API on. Up to 32 by default.
            int defaultProxyThreadCount = availableProcessors * 4;
            // Four threads per processor: 4 processors give 16, 8 give 32, and 12 give 48, which
            // is capped to 32.
            LOG.trace("Default proxy rest api blocking pool thread count: " + defaultProxyThreadCount);

            if (defaultProxyThreadCount > REST_API_MAX_POOL_THREAD_COUNT) {
                maxBlockingPoolThreadCount = String.valueOf(REST_API_MAX_POOL_THREAD_COUNT);
            } else {
                maxBlockingPoolThreadCount = String.valueOf(defaultProxyThreadCount);
            }
        }

        // Always set, whichever branch chose the value.
        System.getProperties().setProperty("restapi.blocking.pool.max.thread.count", maxBlockingPoolThreadCount);

        LOG.info("Max rest api blocking pool thread count configured: " + maxBlockingPoolThreadCount);

        String maxBlockingScheduledPoolThreadCount;
        if (config.getEnvEntries().containsKey("restapi.blocking.scheduled.pool.max.thread.count")) {
            maxBlockingScheduledPoolThreadCount = config.getEnvEntries().get("restapi.blocking.scheduled.pool.max.thread.count");
        } else if (config.isEmbedded()) {
            maxBlockingScheduledPoolThreadCount = String.valueOf(REST_API_MAX_BLOCKING_SCHEDULED_POOL_THREAD_COUNT_EMBEDDED);
        } else {
            // Up to 32 by default.
            int defaultProxyThreadCount = availableProcessors;
            // One thread per processor, capped at 32: 8 processors give 8 and 48 give 32.
            if (defaultProxyThreadCount > REST_API_MAX_POOL_THREAD_COUNT) {
                maxBlockingScheduledPoolThreadCount = String.valueOf(REST_API_MAX_POOL_THREAD_COUNT);
            } else {
                maxBlockingScheduledPoolThreadCount = String.valueOf(defaultProxyThreadCount);
            }
        }

        System.getProperties().setProperty("restapi.blocking.scheduled.pool.max.thread.count",
            maxBlockingScheduledPoolThreadCount);
        LOG.info("Max rest api blocking scheduled pool thread count configured: " + maxBlockingScheduledPoolThreadCount);

        String maxNonBlockingPoolThreadCount;

        if (config.getEnvEntries().containsKey("restapi.nonblocking.pool.max.thread.count")) {
            maxNonBlockingPoolThreadCount = config.getEnvEntries().get("restapi.nonblocking.pool.max.thread.count");
        } else if (config.isEmbedded()) {
            maxNonBlockingPoolThreadCount = String.valueOf(REST_API_MAX_NON_BLOCKING_POOL_THREAD_COUNT_EMBEDDED);
        } else {
            // Up to 32 by default.
            int defaultProxyThreadCount = availableProcessors;
            // Same rule as the scheduled pool: one per processor up to 32, or 2 when embedded.
            if (defaultProxyThreadCount > REST_API_MAX_POOL_THREAD_COUNT) {
                maxNonBlockingPoolThreadCount = String.valueOf(REST_API_MAX_POOL_THREAD_COUNT);
            } else {
                maxNonBlockingPoolThreadCount = String.valueOf(defaultProxyThreadCount);
            }
        }

        System.getProperties().setProperty("restapi.nonblocking.pool.max.thread.count",
            maxNonBlockingPoolThreadCount);
        LOG.info("Max rest api non-blocking scheduled pool thread count configured: " + maxNonBlockingPoolThreadCount);
    }

    /**
     * The hook thread is not a daemon concern here; it simply calls doShutdown once, when the JVM
     * begins to exit.
     */
    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> doShutdown()));
    }

    /**
     * Reads usersettings.properties from the working dir; a missing file or a read error gives an
     * empty or partly loaded set, and findWebApps reads redirect.http from it.
     */
    private Properties loadUserOverrides() {
        Properties props = new Properties();
        File propsFile = new File(workingDirFile, "usersettings.properties");
        if (propsFile.exists()) {
            try (FileInputStream in = new FileInputStream(propsFile)) {
                props.load(in);
            } catch (IOException e) {
                //ignore
            }
        }
        return props;
    }

    /**
     * Synchronized together with getInstance, so concurrent callers create only one instance; any
     * later call, whatever its config, leaves the first instance in place.
     */
    public static synchronized void init(WSConfig config) throws Exception {
        if (instance == null) {
            instance = new WebServer(config);
        }
    }

    /**
     * Throws IllegalStateException until init has returned successfully, including after a
     * constructor failure that left instance null.
     */
    public static synchronized WebServer getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must call init first");
        }
        return instance;
    }

    /**
     * Appends a dash and then the full printed stack trace of t, including causes, to buffer.
     */
    private static void appendStackTrace(Throwable t, StringBuffer buffer) {
        buffer.append(" - ");
        StringWriter stringWriter = new StringWriter();
        try (PrintWriter writer = new PrintWriter(stringWriter)) {
            t.printStackTrace(writer);
            buffer.append(stringWriter.getBuffer());
        }
    }

    /**
     * MBean entry point; it has the same effect as the shutdown hook.
     */
    @Override
    public void shutdown() {
        doShutdown();

    }

    /**
     * Shutdown this webserver instance
     */
    public void doShutdown() {
        // Jetty is stopped first and the broker second; a failure in server.stop is logged and
        // printed but does not stop the broker from being stopped.
        LOG.info("Starting Shutdown");
        try {
            server.stop();
        } catch (Throwable e) {
            LOG.info("Error on shutdown", e);
            e.printStackTrace();
        }
        LOG.info("Shutdown.");
        if (msgServer != null) {
            msgServer.stop();
        }
        System.out.println("Shutdown.");
    }

    /**
     * Binds all JNDI entries the web applications read; startWeb calls it after the keystores
     * exist, so the keystore entries are included.
     */
    private void bindStandardEnvVars() throws Exception {
        bindToJndi();
    }

    /**
     * Constructing a Jetty EnvEntry binds it as a side effect, so the objects are not kept; the
     * three-argument form sets the flag that lets the value override a web.xml env-entry with the
     * same name.
     */
    private void bindToJndi() throws Exception {
        Package pkg = this.getClass().getPackage();
        // The Implementation-Version from the jar manifest; running from unpacked classes gives
        // null, which becomes dev.
        String version = pkg.getImplementationVersion();
        if (version == null || version.isEmpty()) {
            version = "dev";
        }
        Boolean embedded = config.isEmbedded();
        // Also exposed as a system property, for code that reads System properties rather than
        // JNDI.
        System.setProperty("webserver.embedded", embedded.toString());

        ClassLoader cl = this.getClass().getClassLoader();

        // Gives the thread a context class loader when it has none, so the JNDI binding below has
        // one to work with.
        if (Thread.currentThread().getContextClassLoader() == null) {
            Thread.currentThread().setContextClassLoader(cl);
        }

        // The version, embedded flag and directory entries use the two-argument form, without the
        // override flag.
        new EnvEntry("webserver.version", version);
        new EnvEntry("webserver.embedded", config.isEmbedded());
        new EnvEntry("dataDirectory", workingDirFile.getAbsolutePath());
        new EnvEntry("readOnlyDataDirectory", dataDirFile.getAbsolutePath());
        new EnvEntry("readOnlyConfigDir", configDirFile.getAbsolutePath());
        new EnvEntry("usersPropertiesFile", userPropFile.getAbsolutePath());
        new EnvEntry("dbDirectory", dbDir.getAbsolutePath(), true);
        new EnvEntry("logDirectory", logDir.getAbsolutePath(), true);
        new EnvEntry("serveruuid", serverUUID, true);

        // Bound only once initKeystoresTruststores has set the files; the default trust store pair
        // is bound the same way.
        if (keyStoreFile != null) {
            new EnvEntry("keystoreFile", keyStoreFile.getAbsolutePath(), true);
            new EnvEntry("keystorePassword", keyStorePassword, true);
        }

        if (trustStoreFile != null) {
            new EnvEntry("truststoreFile", trustStoreFile.getAbsolutePath(), true);
            new EnvEntry("truststorePassword", trustStorePassword, true);
        }

        if (defaultTrustStoreFile != null) {
            new EnvEntry("defaultTrustStoreFile", defaultTrustStoreFile.getAbsolutePath(), true);
            new EnvEntry("defaultTrustStorePassword", defaultTrustStorePassword, true);
        }

        new EnvEntry("settingsFile", settingsFile.getAbsolutePath(), true);

        // Ports are bound as strings; a disabled port shows up as -1.
        new EnvEntry("activemq-port", "" + config.getMessageBrokerPort(), true);

        new EnvEntry("httpport", "" + config.getPort(), true);
        new EnvEntry("httpsport", "" + config.getSslport(), true);

        new EnvEntry("adminUserId", config.getAdminUserId(), true);
        new EnvEntry("adminPassword", config.getAdminPassword(), true);

        // Config env entries are bound last, each with the override flag; they are the same
        // entries setWebserverSystemProperties reads.
        Map<String, String> envEntries = config.getEnvEntries();
        for (Map.Entry<String, String> entry : envEntries.entrySet()) {
            new EnvEntry(entry.getKey(), entry.getValue(), true);
        }

    }

    /**
     * Prints the class loader and, for a URLClassLoader, each of its URLs to standard output.
     */
    @SuppressWarnings("unused")
    private void dumpCLInfo(ClassLoader cl)

    {
        System.out.println("CLASSLOADER " + cl.toString());
        if (cl instanceof URLClassLoader) {
            System.out.println("GOT URL LOADER");
            URLClassLoader ucl = (URLClassLoader) cl;
            for (URL u : ucl.getURLs()) {
                System.out.println(u.toString());
            }
        } else {
            System.out.println("NOT A URL LOADER");
        }
    }

    /**
     * Resolves the keystore and truststore paths, removes zero-length store files and generates
     * missing ones, then points defaultTrustStoreFile at the JDK trust store.
     */
    private void initKeystoresTruststores() throws Exception {
        // Path resolution: an empty path gives keystore in the working dir, a relative path such
        // as certs/ks.jks resolves under the working dir, and an absolute path is used as is.
        Path keyStorePath = Paths.get(config.getKeyStorePath());
        if (keyStorePath == null || keyStorePath.toString().length() == 0) {
            keyStoreFile = new File(workingDirFile, "keystore");
        } else {
            if (!keyStorePath.isAbsolute()) {
                keyStoreFile = new File(workingDirFile, keyStorePath.toString());
            } else {
                keyStoreFile = keyStorePath.toFile();
            }
        }

        // A directory at the keystore path aborts startWeb rather than letting keytool or
        // KeyStore.load fail later.
        if (keyStoreFile.isDirectory()) {
            throw new Exception("Invalid keystore file " + keyStoreFile.getAbsolutePath());
        }

        keyStorePassword = (config.getKeyStorePassword() == null || config.getKeyStorePassword().isEmpty()) ?
            "changeit" :
            config.getKeyStorePassword();

        // A zero-length store is removed so the exists check below treats it as missing and
        // generates a new one; a failed delete is only logged.
        if (keyStoreFile.exists() && keyStoreFile.length() == 0) {
            LOG.warn("Keystore file is empty: {}", keyStoreFile.getAbsolutePath());
            if (!keyStoreFile.delete()) {
                LOG.warn("Removal of empty keystore file failed: {}", keyStoreFile.getAbsolutePath());
            }
        }

        if (!keyStoreFile.exists()) {
            // mkSelfSignedCertAndKeystore writes the new store at keyStoreFile with
            // keyStorePassword and a self-signed key pair.
            mkSelfSignedCertAndKeystore(keyStoreFile, keyStorePassword);
        }
        LOG.info("Using keystore {}", keyStoreFile.getAbsolutePath());

        //get the truststore specified for this server.
        Path trustStorePath = Paths.get(config.getTrustStorePath());
        // Resolved by the same empty, relative or absolute rules as the keystore.
        if (trustStorePath == null || trustStorePath.toString().length() == 0) {
            trustStoreFile = new File(workingDirFile, "truststore");
        } else {
            if (!trustStorePath.isAbsolute()) {
                trustStoreFile = new File(workingDirFile, trustStorePath.toString());
            } else {
                trustStoreFile = trustStorePath.toFile();
            }
        }
        if (trustStoreFile.isDirectory()) {
            throw new Exception("Invalid trust store file specified " + trustStoreFile.getAbsolutePath());
        }

        trustStorePassword = (config.getTrustStorePassword() == null || config.getTrustStorePassword().isEmpty()) ?
            "changeit" :
            config.getTrustStorePassword();

        if (trustStoreFile.exists() && trustStoreFile.length() == 0) {
            LOG.warn("Truststore file is empty: {}", trustStoreFile.getAbsolutePath());
            if (!trustStoreFile.delete()) {
                LOG.warn("Removal of empty truststore file failed: {}", trustStoreFile.getAbsolutePath());
            }
        }

        if (!trustStoreFile.exists()) {
            // Keytool creates the truststore as a side effect of generating a key pair;
            // cleanUpTruststore then asks KeytoolWrapper to delete the certificate under the jetty
            // alias from it.
            mkSelfSignedCertAndKeystore(trustStoreFile, trustStorePassword);
            // An exception from the delete is logged and rethrown, so it ends startWeb.
            cleanUpTruststore();
        }

        //get the default truststore provided with the java runtimes
        String javaHome = System.getProperty("java.home");
        // cacerts is chosen when it exists and jssecacerts otherwise; when neither exists the
        // field points at the missing jssecacerts.
        File javaHomeSecurityDir = new File(javaHome, "lib/security");
        defaultTrustStoreFile = new File(javaHomeSecurityDir, "cacerts");
        if (!defaultTrustStoreFile.exists()) {
            defaultTrustStoreFile = new File(javaHomeSecurityDir, "jssecacerts");
        }

        // The JDK trust store is opened with the fixed default password, not a configured one.
        defaultTrustStorePassword = "changeit";

    }

    /**
     * Removes any bean already registered under the fixed ObjectName before registering this
     * instance, so a second registration in the same JVM doesn't fail; the unregister error when
     * none exists is ignored.
     */
    private void initMBean() {

        try {
            MBeanServer mbserver = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.ni.webserver:type=WebServer");
            try {
                mbserver.unregisterMBean(name);
            } catch (Throwable e) {
                //ignore
            }
            mbserver.registerMBean(this, name);
        } catch (Throwable ex) {
            LOG.info("Error setting up MBEAN", ex);
        }
    }

    private void initDirectories() throws Exception {
        // Defaults: with no working dir, .webserver under user.home is used, and with no data dir
        // the working dir is used.
        String dir = config.getWorkingDir();
        if (dir == null || dir.isEmpty()) {
            String useHome = System.getProperty("user.home");
            workingDirFile = new File(useHome, ".webserver");
        } else {
            workingDirFile = new File(dir);
        }

        dir = config.getDataDirectory();
        if (dir == null || dir.isEmpty()) {
            dataDirFile = workingDirFile;
        } else {
            dataDirFile = new File(dir);
        }

        // Unlike the other settings, an empty config dir string is not treated as unset; only null
        // selects config under the data dir.
        configDirFile = (config.getConfigDir() != null) ?
            new File(config.getConfigDir()) :
            new File(dataDirFile, "config");

        // Each directory is created with its parents, or checked to be a directory; a failure
        // throws and aborts the constructor.
        checkForAndMakeDirectory(workingDirFile);
        checkForAndMakeDirectory(dataDirFile);
        checkForAndMakeDirectory(configDirFile);

        LOG.info("Using working dir: {}", workingDirFile.getAbsolutePath());
        LOG.info("Using data dir: {}", dataDirFile.getAbsolutePath());
        LOG.info("Using config dir: {}", configDirFile.getAbsolutePath());

        if (config.getLogDir() != null && !config.getLogDir().isEmpty()) {
            logDir = new File(config.getLogDir());
        } else {
            logDir = new File(workingDirFile, "logs");
        }
        checkForAndMakeDirectory(logDir);
        LOG.info("Using log dir: {}", logDir.getAbsolutePath());

        // Always rdms under the working dir; setWebserverSystemProperties hands it to Derby and
        // bindToJndi binds it.
        dbDir = new File(workingDirFile, "rdms");
        checkForAndMakeDirectory(dbDir);

        String warFileDir = config.getWarFileDir();
        if (warFileDir == null || warFileDir.length() == 0) {
            // With default settings the data dir equals the working dir, so this becomes
            // working/webapps, the same path as updateAppsDir; findWebApps checks for that case.
            readOnlyAppsDir = new File(dataDirFile, "webapps"); //read only
        } else {
            readOnlyAppsDir = new File(warFileDir);
        }
        checkForAndMakeDirectory(readOnlyAppsDir);

        tmpdir = new File(workingDirFile, "tmp");
        // deleteDir returns false when tmp did not exist, so on a first start this logs the
        // cleanup message even though nothing failed.
        boolean deletedTmp = deleteDir(tmpdir);
        if (!deletedTmp) {
            LOG.info("Unable to cleanup old tmp directory");
        }
        // Recreates tmp after the wipe; it succeeds even when the delete left some files behind,
        // since the directory still exists.
        checkForAndMakeDirectory(tmpdir);

        updateAppsDir = new File(workingDirFile, "webapps");
        checkForAndMakeDirectory(updateAppsDir);

        settingsFile = new File(workingDirFile, SETTINGS_FILE);

        // In embedded mode with no users file yet, this already writes a generated
        // users.properties during construction.
        userPropFile = getUserFile();
    }

    /**
     * Reads the uuid key from server.uuid; a missing file, a read error or a missing key all lead
     * to a new random UUID that is written back.
     */
    private void checkAndMakeUUID(File dir) {
        File f = new File(dir, "server.uuid");
        Properties props = new Properties();
        String uuid = null;
        try {
            if (f.exists()) {
                try (FileInputStream in = new FileInputStream(f);) {
                    props.load(in);
                }
                uuid = props.getProperty("uuid");
            }
        } catch (Exception e) {
            LOG.info("Unable to read uuid properties", e);
            uuid = null;
        }

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            props.put("uuid", uuid);
            try {
                try (FileOutputStream fout = new FileOutputStream(f);) {
                    // A write failure is only logged; the new UUID is still used for this run, but
                    // the next start will generate another one.
                    props.store(fout, "");
                    fout.flush();
                }
            } catch (IOException e) {
                LOG.info("Unable to write uuid properties", e);
            }
        }
        serverUUID = uuid;
    }

    /**
     * Logs every WSConfig setting at INFO, including each env entry key and value, so the startup
     * configuration appears in the log.
     */
    private void logWsConfigFlags(WSConfig config) {
        LOG.info("WSConfig Flags");
        LOG.info("http redirect: {}", config.isHttpRedirect());
        LOG.info("bind addresses:");
        for (String address : config.getIpAddressesToBindTo()) {
            LOG.info("address: {}", address);
        }
        LOG.info("port: {}", config.getPort());
        LOG.info("sslport: {}", config.getSslport());
        LOG.info("message broker port: {}", config.getMessageBrokerPort());
        LOG.info("clientauth: {}", config.getClientAuth().toString());
        LOG.info("userauth: {}", config.getUserAuth().toString());
        LOG.info("war file directory: {}", config.getWarFileDir());
        LOG.info("working directory: {}", config.getWorkingDir());
        LOG.info("log directory: {}", config.getLogDir());
        LOG.info("war files: ");
        for (String war : config.getWarFileList()) {
            LOG.info("war file: {}", war);
        }

        LOG.info("environment entries: ");
        for (String key : config.getEnvEntries().keySet()) {
            LOG.info("key: {}, value: {}", key, config.getEnvEntries().get(key));
        }

        LOG.info("embedded: {}", config.isEmbedded());
        LOG.info("excludedProtocols: {}", config.getExcludedProtocols());
        LOG.info("data directory: {}", config.getDataDirectory());
        LOG.info("update URL: {}", config.getUpdateURL());
        LOG.info("enable auto update: {}", config.isEnableAutoUpdate());
        LOG.info("configuration directory: {}", config.getConfigDir());
    }

    /**
     * mkdirs creates any missing parents; an existing path that is not a directory throws instead
     * of being replaced.
     */
    private void checkForAndMakeDirectory(File dir) throws Exception {
        if (!dir.exists()) {
            boolean b = dir.mkdirs();
            if (!b) {
                LOG.info("Unable to make directory: {}", dir.getAbsolutePath());
                throw new Exception("Unable to make directory");
            }
        } else {
            if (!dir.isDirectory()) {
                LOG.info("Invalid directory: {}", dir.getAbsolutePath());
                throw new Exception("Invalid directory: " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * Starts this webserver instance. Waits for the MQ server bring up to complete prior to initiating HTTP server
     * startup.
     *
     * @throws Exception : Thrown if HTTP server startup fails or if MQ server startup fails.
     */
    public void start() throws Exception {
        // Broker startup runs in order, start, client init on the same port, then upgrade manager,
        // then listeners, and all of it comes before startWeb; any failure is logged and rethrown,
        // so the HTTP server is never started without its broker.
        if (msgServer != null) {
            try {
                long t1 = System.currentTimeMillis();
                msgServer.start();
                long t2 = System.currentTimeMillis();
                LOG.info("MQ Startup {}", t2 - t1);

                t1 = System.currentTimeMillis();
                // The client is initialized with the port the message server was just started on,
                // so it has to come after msgServer.start.
                WebServerMessageBrokerClient.init(config.getMessageBrokerPort());
                t2 = System.currentTimeMillis();
                LOG.info("MQ Web Side Client {}", t2 - t1);

                t1 = System.currentTimeMillis();
                WebappVersionManager versionManager = WebappVersionManager.getInstance();
                // Built from the app key, auto-update flag, working dir and update URL, then
                // published through UpgradeManagerFactory for other code to fetch.
                UpgradeManagerImpl upgrade = new UpgradeManagerImpl(versionManager, config.getAppKey(),
                    config.isEnableAutoUpdate(), workingDirFile, config.getUpdateURL());
                UpgradeManagerFactory.init(upgrade);
                t2 = System.currentTimeMillis();
                LOG.info("Upgrade Factory {}", t2 - t1);

                LOG.info("Settings up SSL Reload Listener");
                //setup for ssl reload.
                WebServerMessageBrokerClient client = WebServerMessageBrokerClient.getInstance();
                // A single non-transacted, auto-acknowledge session serves every topic below; a
                // JMS session delivers to its listeners one message at a time, so these handlers
                // never run concurrently with each other.
                msgBrokerSession = client.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);

                // Each topic is wired to one handler; some handlers ignore the message body and
                // only use the event as a trigger.
                Topic sslReloadTopic = msgBrokerSession.createTopic("sslreload");
                msgBrokerSession.createConsumer(sslReloadTopic)
                    .setMessageListener((message) -> handleSslReloadMessage(message));

                Topic sha256ReloadTopic = msgBrokerSession.createTopic("sha256reload");
                msgBrokerSession.createConsumer(sha256ReloadTopic)
                    .setMessageListener((message) -> handleSha256ReloadMessage(message));

                Topic ldapReloadTopic = msgBrokerSession.createTopic("ldapreload");
                msgBrokerSession.createConsumer(ldapReloadTopic)
                    .setMessageListener((message) -> handleLdapReloadMessage(message));

                Topic sessionInvalidateTopic = msgBrokerSession.createTopic("invalidatesessions");
                msgBrokerSession.createConsumer(sessionInvalidateTopic)
                    .setMessageListener((message) -> handleInvalidateSessions(message));

                Topic sessionInvalidateSamlTopic = msgBrokerSession.createTopic("invalidatesamlsessions");
                msgBrokerSession.createConsumer(sessionInvalidateSamlTopic)
                    .setMessageListener((message) -> handleInvalidateSamlSessionsByUser(message));

                Topic sessionReloadTopic = msgBrokerSession.createTopic("sessionsettingsreload");
                msgBrokerSession.createConsumer(sessionReloadTopic)
                    .setMessageListener((message) -> handleSessionSettingsReloadMessage(message));

                Topic updateSamlStateTopic = msgBrokerSession.createTopic("updatesamlstate");
                msgBrokerSession.createConsumer(updateSamlStateTopic)
                    .setMessageListener((message) -> handleUpdateSamlState(message));

                Topic updateServerSettingsTopic = msgBrokerSession.createTopic("updateserversettings");
                msgBrokerSession.createConsumer(updateServerSettingsTopic)
                    .setMessageListener((message) -> handleUpdateServerSettings());
            } catch (Exception e) {
                LOG.info("Unable to start message server", e);
                throw e;
            }
        }
        try {
            long t1 = System.currentTimeMillis();
            startWeb();
            long t2 = System.currentTimeMillis();
            LOG.info("Web Context Start {}", t2 - t1);

        } catch (Exception e) {
            LOG.info("Unable to start HTTP server", e);
            throw e;
        }
    }

    /**
     * Runs on the broker session thread: optional delay, regenerate a missing keystore, restart
     * the SSL connectors, then announce completion.
     */
    private void handleSslReloadMessage(Message message) {
        try {
            // getStringProperty returns null when fromAlt is absent and parseBoolean(null) is
            // false, so only an explicit true causes the 2-second wait; an interrupt during the
            // wait is logged and the reload continues.
            if (Boolean.parseBoolean(message.getStringProperty("fromAlt"))) {
                // Message came from the alternate side, wait before reloading.
                Thread.sleep(2000);
            }
        } catch (JMSException | InterruptedException exception) {
            LOG.warn("Error getting fromAlt property: {}", exception.getMessage());
        }
        try {
            // Only a keystore that no longer exists is regenerated; an existing file is reused as
            // is by mkSslConnector.
            if (!keyStoreFile.exists()) {
                mkSelfSignedCertAndKeystore(keyStoreFile, keyStorePassword);
                if (config.isEmbedded()) {
                    //If this is the embedded webserver, allow the cert to be replicated.
                    WebServerMessageBrokerClient webServerMessageBrokerClient =
                        WebServerMessageBrokerClient.getInstance();
                    // Sent only when an embedded server had to regenerate its keystore, with an
                    // empty body.
                    webServerMessageBrokerClient.sendTextMessage(KEYSTORE_INITIALIZE_MCR_TOPIC, "", 0);
                }
            }
        } catch (Exception e) {
            LOG.error("Unable create the keystore.", e);
        }
        // Runs even if keystore creation failed, and the completion message below is sent either
        // way.
        restartSslConnectors();
        WebServerMessageBrokerClient webServerMessageBrokerClient = WebServerMessageBrokerClient.getInstance();
        webServerMessageBrokerClient.sendTextMessage(SSL_CONTEXT_RELOAD_COMPLETE, "", 0);
    }

    /**
     * Payload is a session timeout in seconds as text, for example 1800 for 30 minutes; it is
     * applied to the live sessions in the cache and to every session handler's default.
     */
    void handleSessionSettingsReloadMessage(Message message) {
        if (!(message instanceof TextMessage)) {
            LOG.warn("Unable to decode message, unsupported message type {}", message.getClass().getName());
            return;
        }

        try {
            // With a non-numeric payload, the parse at the cache throws first and the outer catch
            // skips the handler loop; with no cache, each handler's own parse fails and is logged
            // separately.
            String payload = ((TextMessage) message).getText();

            LOG.trace("Received session settings payload: {}", payload);

            if (sessionCache != null) {
                sessionCache.updateMaxInactiveIntervalAllSessions(Integer.parseInt(payload));
            }

            // update the session timeout of every session handler
            for (SessionHandler handler : getServer().getSessionIdManager().getSessionHandlers()) {
                try {
                    handler.setMaxInactiveInterval(Integer.parseInt(payload));
                } catch (NumberFormatException e) {
                    LOG.warn("Invalid session max inactive interval", e);
                }
            }

        } catch (Exception e) {
            LOG.warn("Error updating session timeout", e);
        }
    }

    /**
     * Text true in any letter case enables SAML; any other text, including an empty one, disables
     * it.
     */
    private void handleUpdateSamlState(Message message) {
        if (!(message instanceof TextMessage)) {
            LOG.warn("Unable to decode message, unsupported message type {}", message.getClass().getName());
            return;
        }

        try {
            String messageContent = ((TextMessage) message).getText();
            this.samlEnabled = Boolean.parseBoolean(messageContent);
        } catch (JMSException e) {
            LOG.warn("Caught exception updating SAML flag", e);
        }
    }

    /**
     * The message body is ignored; the LDAP config is re-read from disk.
     */
    private void handleLdapReloadMessage(Message message) {
        reloadLdapConfiguration();
    }

    /**
     * The message body is ignored; the users file at userPropFile is reloaded.
     */
    private void handleSha256ReloadMessage(Message message) {
        reloadSha256Properties();
    }

    /**
     * @return idle threads
     */
    @Override
    public int getIdleThreadCount() {
        // Reads live counts from the Jetty pool, so it needs startWeb to have assigned server.
        return server.getThreadPool().getIdleThreads();
    }

    /**
     * @return true if low on threads
     */
    @Override
    public boolean isLowOnThreads() {
        return server.getThreadPool().isLowOnThreads();
    }

    /**
     * Starts the HTTP server
     */
    public void startWeb() throws Exception {

        // Start time for the duration logged at the end of startWeb.
        long t1 = System.currentTimeMillis();

        try {
            // Removes any installed security manager; if it refuses, the SecurityException is
            // printed and startup continues.
            System.setSecurityManager(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        LOG.info("Starting server thread pool with max size of " + maxThreadCount);

        //set thread pool config

        QueuedThreadPool serverThreadPool = new QueuedThreadPool(maxThreadCount, 0, THREAD_IDLE_TIMEOUT);
        // A pool of maxThreadCount maximum and zero minimum threads, named jetty so its threads
        // are easy to spot in dumps.
        serverThreadPool.setName("jetty");
        server = new Server(serverThreadPool);

        // Jetty applies these configuration classes in this order to every WebAppContext; the Env
        // and Plus entries are what make the JNDI entries from bindToJndi visible to the
        // applications.
        String[] plusConfig = {"org.eclipse.jetty.webapp.WebInfConfiguration",
            "org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.webapp.MetaInfConfiguration",
            "org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
            "org.eclipse.jetty.plus.webapp.PlusConfiguration",
            "org.eclipse.jetty.annotations.AnnotationConfiguration",
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",};

        server.setAttribute("org.eclipse.jetty.webapp.configuration", plusConfig);

        // Must come before mkConnectors, because mkSslConnector loads keyStoreFile and
        // trustStoreFile.
        initKeystoresTruststores();

        List<ServerConnector> connectors = mkConnectors();
        setConnectors(connectors);

        // Runs after the keystore setup, so the keystore and truststore entries are non-null and
        // get bound.
        bindStandardEnvVars();

        // Resolved again here; an embedded server that lost its users file since construction
        // generates a new one.
        File userFile = getUserFile();

        WSConfig.UserAuth userAuth = config.getUserAuth();
        LOG.info("Using {} authentication service type", userAuth);

        // ldap combines LDAP with the local file; sha256File and passwordFile share the SHA-256
        // service; md5File uses Jetty's HashLoginService. Any other type leaves serviceToUse null
        // and setupHandlers then leaves each web app's login service unchanged.
        switch (userAuth) {
            case ldap:
                serviceToUse = createDomainLoginService(userFile);
                break;
            case sha256File:
            case passwordFile:
                serviceToUse = createSha256Service(userFile);
                break;
            case md5File:
                serviceToUse = createHashService(userFile);
                break;
        }

        // Loaded before the web apps are set up, so ResponseFilter has its headers before its
        // first request.
        loadServerSettings();
        //create application contexts for any webapps found.
        List<ContextHandler> webApps = findWebApps();
        LOG.info("Found {} webapps.", webApps.size());
        for (ContextHandler webapp : webApps) {
            LOG.info("Starting webapp at context path: {}", webapp.getContextPath());
        }

        // One collection holds every context; reloadWebApps relies on it being the server's first
        // and only top-level handler.
        HandlerCollection handlers = new HandlerCollection();
        setupHandlers(webApps, handlers);
        server.setHandler(handlers);

        //start the server.
        try {
            // Jetty collects startup failures in a MultiException; a BindException among them adds
            // a port-conflict warning, and the exception is rethrown either way.
            server.start();
        } catch (MultiException e) {
            for (Throwable t : e.getThrowables()) {
                if (BindException.class.isInstance(t)) {
                    LOG.warn("Webserver failed to start, a port conflict has been detected!", t);
                }
            }
            throw e;
        }

        // Contexts are registered with WebappVersionManager only after they have started.
        registerWebAppContext(webApps);

        //set session house keeping to 30 second interval; with no webapp there is no session id manager.
        if (server.getSessionIdManager() != null) {
            // Without any web app that sets up sessions there is no session id manager, so the
            // housekeeping interval is set only when one exists.
            server.getSessionIdManager().getSessionHouseKeeper().setIntervalSec(30);
        }

        String sslport = (config.getSslport() == -1) ? "" : "" + config.getSslport();
        // Example: port 8080 and sslport 8443 give "8080, 8443"; port -1 gives "8443"; sslport -1
        // gives "8080, ".
        String ports = (config.getPort() == -1) ? sslport : (config.getPort() + ", " + sslport);

        for (ContextHandler webapp : webApps) {
            LOG.info("WebApp: {}, state: {}", webapp.getContextPath(), webapp.getState());
        }

        long t2 = System.currentTimeMillis();
        long total = t2 - t1;
        // Formats with the default locale, for example 12,345 ms.
        String startTime = NumberFormat.getInstance().format(total) + " ms";
        LOG.info("Web server started on ports: {} StartTime: {}", ports, startTime);
    }

    File getUserFile() throws Exception {
        //check for user file.
        File workingUsersFile = new File(workingDirFile, USER_PROPERTIES_FILE);
        // Embedded: the working dir file, or a generated one when it is missing. Otherwise: the
        // working dir file when present, else the config dir file, which may not exist; the login
        // service factories then log it and return null.
        File configUserFile = new File(configDirFile, USER_PROPERTIES_FILE);
        File userFile;

        // For embedded webservers, use the working directory file if it is already present, otherwise generate it.
        // Otherwise use the working directory file if present, falling back to the file in the config directory.
        if (config.isEmbedded()) {
            if (workingUsersFile.exists()) {
                userFile = workingUsersFile;
            } else {
                userFile = generateEmbeddedUsersFile();
            }
        } else {
            userFile = workingUsersFile.exists() ? workingUsersFile : configUserFile;
        }

        return userFile;
    }

    /**
     * Reflects the last updatesamlstate message, or false before any arrives.
     */
    boolean isSamlEnabled() {
        return samlEnabled;
    }

    /**
     * Writes users.properties with an admin entry carrying four admin roles, plus one entry per
     * usersToAddMap key, each with a freshly generated random password.
     */
    File generateEmbeddedUsersFile() {
        File usersFile = new File(workingDirFile, USER_PROPERTIES_FILE);
        Properties users = new Properties();

        try (FileOutputStream out = new FileOutputStream(usersFile)) {
            List<String> adminRoles = Arrays
                .asList("security.admin", "storage.admin", "storage.monitor", "support.admin");
            try {
                users.put("admin", CryptoUtils.buildSaltedSha256String("", adminRoles));

                for (String key : Sha256Configuration.usersToAddMap.keySet()) {
                    // Roles come from splitting the map value on commas, without trimming: a,b
                    // becomes [a, b], but a, b keeps the leading space.
                    List<String> roles = Arrays.asList(Sha256Configuration.usersToAddMap.get(key).split(","));
                    users.put(key,
                        CryptoUtils.buildSaltedSha256String(CryptoUtils.generateRandomPassword(), roles));
                }

                // If hashing fails, nothing is stored, yet the file was already created, so an
                // empty file is returned and kept as the users file.
                users.store(out, "");
            } catch (NoSuchAlgorithmException e) {
                LOG.warn("Failed to find hashing algorithm for user.properties");
            }
        } catch (IOException e) {
            LOG.warn("Failed to write data to user.properties");
        }

        return usersFile;
    }

    /**
     * Writes an LdapConfiguration with only its version set to 3 as JSON; a write failure is
     * logged and the possibly empty file is still returned.
     */
    File generateDefaultLdapJsonConfigFile() {
        File ldap = new File(workingDirFile, LDAP_JSON_FILE);
        LdapConfiguration configuration = new LdapConfiguration();
        configuration.setVersion("3");

        try (FileOutputStream out = new FileOutputStream(ldap)) {
            LOG.info("Creating new ldap.json file");
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(out, configuration);
        } catch (IOException ioe) {
            LOG.warn("Failed to write new ldap.json file", ioe);
        }

        return ldap;
    }

    DomainLoginService createDomainLoginService(File userFile) throws Exception {
        // The LDAP config is loaded before the local service is created; the local domain is added
        // only when the users file exists.
        LoginService ldapService = createLdapService(workingDirFile);
        LoginService localService = createSha256Service(userFile);

        DomainLoginService domainLoginService = new DomainLoginService();

        if (localService != null) {
            domainLoginService.addDomainService(localService, "local");
        }

        // The LDAP service is always added, under its fixed domain key, even when its config holds
        // no domains.
        domainLoginService.addDomainService(ldapService, "netapp_ldap_id");

        return domainLoginService;
    }

    /**
     * initializeLdapConfig must run first, so the config factory holds the domains before
     * LdapLoginService is built.
     */
    LoginService createLdapService(File workingDirFile) throws IOException {
        initializeLdapConfig(workingDirFile);

        return new LdapLoginService(workingDirFile, config.isEmbedded());
    }

    /**
     * Jetty's HashLoginService reads the properties-format users file; it is started here because
     * it is not added to the server as a bean. Returns null when the file is missing.
     */
    LoginService createHashService(File userFile) throws Exception {
        HashLoginService hashLoginService = null;

        //create the hash user login service
        if (userFile.exists()) {
            LOG.info("Using user file: {}", userFile.getAbsolutePath());
            hashLoginService = new HashLoginService();
            hashLoginService.setConfig(userFile.getAbsolutePath());
            hashLoginService.start();
        } else {
            LOG.info("No User file found: {}", userFile.getAbsolutePath());
        }
        return hashLoginService;
    }

    /**
     * Also registers the same path with Sha256ConfigFactory, which reloadSha256Properties later
     * reloads. Returns null when the file is missing.
     */
    LoginService createSha256Service(File userFile) throws Exception {
        Sha256LoginService loginService = null;

        //create the sha256 user login service
        if (userFile.exists()) {
            LOG.info("Using user file: {}", userFile.getAbsolutePath());
            loginService = new Sha256LoginService(userFile.getAbsolutePath());
            Sha256ConfigFactory.getConfig(userFile.getAbsolutePath());
        } else {
            LOG.info("No User file found: {}", userFile.getAbsolutePath());
        }

        return loginService;
    }

    private void handleUpdateServerSettings() {
        loadServerSettings();
    }

    /**
     * A missing file or missing server settings leaves the current response headers unchanged; a
     * parse error is logged and also keeps the old headers.
     */
    private void loadServerSettings() {
        try {
            SettingsConfiguration settingsConfiguration = getSettingsConfiguration();
            if (settingsConfiguration != null && settingsConfiguration.getServerSettings() != null) {
                ResponseFilter.setResponseHeaders(settingsConfiguration.getServerSettings().getHttpResponseHeaders());
            }
        } catch (Exception e) {
            LOG.warn("Error reading server settings from settings file.", e);
        }
    }

    /**
     * Clears the LDAP domains and loads them again, so a reload replaces them rather than adding
     * to them. XML is used only when ldap.xml exists and ldap.json does not; otherwise ldap.json
     * is used, generated first if missing.
     */
    private void initializeLdapConfig(File workingDirFile) {
        File ldapXmlConfigFile = new File(workingDirFile, LDAP_XML_FILE);
        File ldapJsonConfigFile = new File(workingDirFile, LDAP_JSON_FILE);

        try {
            LdapConfigFactory.getConfig(workingDirFile).clearDomains();

            if (ldapXmlConfigFile.exists() && !ldapJsonConfigFile.exists()) {
                try (FileInputStream in = new FileInputStream(ldapXmlConfigFile);) {
                    LdapConfigFactory.getConfig(workingDirFile).loadDataFromXmlStream(in);
                    LOG.info("Loaded LDAP Config from {}", ldapXmlConfigFile.getAbsolutePath());
                }
            } else {
                if (!ldapJsonConfigFile.exists()) {
                    ldapJsonConfigFile = generateDefaultLdapJsonConfigFile();
                }
                try (FileInputStream in = new FileInputStream(ldapJsonConfigFile);) {
                    LdapConfigFactory.getConfig(workingDirFile).loadDataFromJsonStream(in);
                    LOG.info("Loaded LDAP Config from {}", ldapJsonConfigFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // After a load failure the domains stay cleared, so LDAP logins find no domain until a
            // later reload succeeds.
            LOG.info("Error loading LDAP Config", e);
        }
    }

    /**
     * Configures each context in list order and adds it to handlers: gzip, login service, /devmgr
     * session storage, cookie flag and response filter.
     */
    private void setupHandlers(List<ContextHandler> webApps, HandlerCollection handlers) {

        for (ContextHandler handler : webApps) {

            GzipHandler gzipHandler = new GzipHandler();
            // Compresses GET and POST responses on every path for the listed text, JSON and
            // JavaScript types once they reach 16 bytes.
            gzipHandler.setIncludedMethods(HttpMethod.GET.asString(), HttpMethod.POST.asString());
            gzipHandler.setIncludedPaths("/*");
            gzipHandler.setIncludedMimeTypes("text/html", "text/plain", "text/xml", "text/css", "application/json",
                "application/javascript");
            gzipHandler.setMinGzipSize(16);

            if (handler instanceof QuickStartWebApp) {
                QuickStartWebApp qwa = (QuickStartWebApp) handler;
                //disable it.
                qwa.setAutoPreconfigure(false);
                // With both flags off, QuickStartWebApp does not generate a quickstart descriptor
                // when it starts.
                qwa.setPreconfigure(false);

                LOG.trace(" QuickStart WebApp isAutoPreConfigure: {}", qwa.isAutoPreconfigure());
                LOG.trace(" QuickStart WebApp isPreConfigure: {}", qwa.isPreconfigure());
            }

            if (handler instanceof WebAppContext) {
                WebAppContext webApp = (WebAppContext) handler;
                webApp.setGzipHandler(gzipHandler);

                // One login service instance is shared by every web application's security
                // handler.
                if (serviceToUse != null) {
                    SecurityHandler securityHandler = webApp.getSecurityHandler();
                    securityHandler.setLoginService(serviceToUse);
                }

                // The path match ignores case. Only this context gets the rate-limited cache,
                // capped at MAX_SESSIONS, with sessions written as files under persistSessions.
                if (webApp.getContextPath().equalsIgnoreCase("/devmgr")) {
                    RateLimitedSessionCache.RateLimitedFileSessionDataStore fileSessionDataStore = new RateLimitedSessionCache.RateLimitedFileSessionDataStore();
                    fileSessionDataStore.setStoreDir(new File(workingDirFile, "persistSessions"));
                    //Limit sessions to MAX_SESSIONS
                    sessionCache = new RateLimitedSessionCache(webApp.getSessionHandler(), MAX_SESSIONS,
                        SESSION_CLEANUP_MAX_SESSIONS_PER_USER, SESSION_CLEANUP_OLDEST_SESSION_MS,
                        SESSION_CLEANUP_OLDEST_SESSIONS_EXTRA);
                    sessionCache.setSessionDataStore(fileSessionDataStore);
                    // Sessions are kept in memory without eviction, saved to the store as soon as
                    // they are created, and removed when they fail to load from it.
                    sessionCache.setEvictionPolicy(SessionCache.NEVER_EVICT);
                    sessionCache.setSaveOnCreate(true);
                    sessionCache.setRemoveUnloadableSessions(true);
                    webApp.getSessionHandler().setSessionCache(sessionCache);
                    // Registered only on /devmgr, so the timeout message in SessionListener
                    // applies to that context alone.
                    webApp.getSessionHandler().addEventListener(new SessionListener());
                    // load these packages from the system classpath
                    webApp.getSystemClasspathPattern().add("com.fasterxml.jackson.");
                    // Jetty loads classes matching these patterns from the server class path, so
                    // /devmgr shares the server's Jackson, HTTP client, SLF4J and Logback classes.
                    webApp.getSystemClasspathPattern().add("org.apache.http.");
                    webApp.getSystemClasspathPattern().add("org.slf4j.");
                    webApp.getSystemClasspathPattern().add("ch.qos.logback.");
                }

                // HttpOnly keeps the session cookie out of reach of page scripts.
                webApp.getSessionHandler().getSessionCookieConfig().setHttpOnly(true);

                // Filters REQUEST dispatches only; forwards, includes and error dispatches bypass
                // ResponseFilter.
                webApp.addFilter(new FilterHolder(new ResponseFilter()), "/*",
                    EnumSet.of(DispatcherType.REQUEST));
            }
            // Plain ContextHandlers, such as the HTTP redirect context, are added without any of
            // the settings above.
            handlers.addHandler(handler);
        }

    }

    private void handleInvalidateSessions(Message message) {
        // A null object payload invalidates every session; otherwise its toString is the one
        // session id that is kept.
        ActiveMQObjectMessage objectMessage = (ActiveMQObjectMessage) message;
        String currentId = null;

        try {
            Object content = objectMessage.getObject();
            if (content == null) {
                LOG.warn("Invalidating all sessions");
            } else {
                // If getObject throws, currentId stays null and the call below invalidates every
                // session.
                currentId = content.toString();
                LOG.warn("Invalidating all sessions except session id {}", currentId);
            }
        } catch (Exception e) {
            LOG.warn("Caught an exception when invalidating session.", e);
        }

        // Without a /devmgr webapp there is no session cache, and no session to invalidate.
        if (sessionCache != null) {
            sessionCache.invalidateAllExcept(currentId);
        }
    }

    private void handleInvalidateSamlSessionsByUser(Message message) {
        LOG.trace("Received saml session logout message");
        // Without a /devmgr webapp there is no session cache, and no session to invalidate.
        if (sessionCache == null) {
            return;
        }
        List<String> payload;
        try {
            // Payload layout: the first element is the user, and the rest are SAML session
            // indexes.
            payload = (List<String>) ((ObjectMessage) message).getObject();
            if (payload == null || payload.isEmpty()) {
                LOG.warn("Saml invalidation jms message is invalid");
                return;
            }
        } catch (JMSException e) {
            LOG.error("JMS exception for saml session invalidation", e);
            return;
        }

        String principalUser = payload.get(0);
        // Example: [u1] invalidates all of u1's sessions; [u1, i1, i2] invalidates the sessions
        // whose samlSessionIndex is i1 or i2, and the user name is not used.
        Set<String> assertionIds = new HashSet<>(payload.subList(1, payload.size()));

        if (assertionIds.isEmpty()) {
            LOG.info("Attempting to invalidate all sessions for user={}", principalUser);
            sessionCache.invalidateSessionsByUser(principalUser);
        } else {
            LOG.info("Attempting to invalidate session using samlSessionIndex list");
            sessionCache.invalidateSessionsByMatchingSessionAttribute("samlSessionIndex", assertionIds);
        }
    }

    /**
     * Create and load application contexts
     *
     * @return a list of contexts of web apps
     */
    private List<ContextHandler> findWebApps() {

        // Builds one context per distinct context name; the HTTP redirect context, when enabled,
        // comes first and the ROOT app last.
        List<ContextHandler> webApps = new ArrayList<>();
        Properties props = loadUserOverrides();
        // A redirect.http value in usersettings.properties overrides the configured flag; with
        // neither set, config's default applies.
        String redirectString = props.getProperty("redirect.http", String.valueOf(config.isHttpRedirect()));
        boolean httpRedirect = Boolean.parseBoolean(redirectString);

        if (httpRedirect) {
            ContextHandler contextHandler = new ContextHandler();
            contextHandler.setContextPath("/");
            contextHandler.setHandler(new SecuredRedirectHandler());
            webApps.add(contextHandler);
        }

        // Precedence, highest first: configured war list, update-dir wars, update-dir
        // subdirectories, read-only subdirectories, read-only wars. Later sources only fill
        // context names not already taken.
        List<String> warFileList = config.getWarFileList();
        //War files from the war file list overrides war files that come from web app directory
        List<String> warsFromWebApps = findWarsInWebappsdir();
        List<String> overrideWars;
        // When both directories are the same path, update-dir wars are not scanned, so those wars
        // come in only at the lowest, read-only precedence.
        if (!readOnlyAppsDir.equals(updateAppsDir)) {
            overrideWars = findWarsInUpdateDir();
        } else {
            overrideWars = new ArrayList<>();
        }

        List<String> contextDirFromWebApps = findContextInWebappsdir();
        List<String> contextFromUpdateDir = findContextInUpdateDir();

        //First map must take precedence.
        Map<String, String> mapContextToURL = new HashMap<>();

        // Within the configured list a later war with the same context name replaces an earlier
        // one; the later loops never replace.
        for (String url : warFileList) {
            String context = findContextName(url);
            mapContextToURL.put(context, url);
        }

        for (String url : overrideWars) {
            String context = findContextName(url);
            if (!mapContextToURL.containsKey(context)) {
                mapContextToURL.put(context, url);
            }
        }

        for (String url : contextFromUpdateDir) {
            String context = findContextName(url);
            if (!mapContextToURL.containsKey(context)) {
                mapContextToURL.put(context, url);
            }
        }

        for (String url : contextDirFromWebApps) {
            String context = findContextName(url);
            if (!mapContextToURL.containsKey(context)) {
                mapContextToURL.put(context, url);
            }
        }

        for (String url : warsFromWebApps) {
            String context = findContextName(url);
            if (!mapContextToURL.containsKey(context)) {
                mapContextToURL.put(context, url);
            }
        }

        WebAppContext root = null;
        // HashMap order is unspecified, so non-ROOT contexts are added in no fixed order.
        for (Map.Entry<String, String> mapEntry : mapContextToURL.entrySet()) {
            String contextNameSuffix = mapEntry.getKey();
            String contextName = "/";
            String url = mapEntry.getValue();

            boolean rootContext = false;
            // Example: devmgr.war gives /devmgr, a directory named docs gives /docs, and ROOT
            // gives /.
            if (!"ROOT".equals(contextNameSuffix)) {
                contextName = contextName + contextNameSuffix;
            } else {
                rootContext = true;
            }

            LOG.info("Found webapp with context and url: '{}', '{}'", contextNameSuffix, url);
            WebAppContext webapp;
            boolean isWar = url.endsWith(".war");
            // A war is extracted into tmp/<context> and served from there; a directory is served
            // in place.
            if (isWar) {
                webapp = new QuickStartWebApp();
                File tmp = mkContextTmpDir(url, contextNameSuffix);
                webapp.setWar(tmp.getAbsolutePath());
                webapp.setContextPath(contextName);

                //map buffer to process memory
                webapp.getInitParams().put("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
                // With file-mapped buffers off, the default servlet reads static files into memory
                // instead of memory-mapping them.
                webapp.getInitParams().put("useFileMappedBuffer", "false");
            } else {
                webapp = new QuickStartWebApp();
                webapp.setWar(url);
                webapp.setContextPath(contextName);

                //map buffer to process memory
                webapp.getInitParams().put("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
            }

            //disallow directory browsing at the default servlet
            webapp.getInitParams().put("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

            //enable logging for this webapp
            webapp.setLogUrlOnStart(true);

            // ROOT is held back and appended after the loop, so it comes after every other context
            // in the handler order.
            if (rootContext) {
                root = webapp;
            } else {
                webApps.add(webapp);
            }
        }

        if (root != null) {
            webApps.add(root);
        }

        return webApps;
    }

    /**
     * An existing temp dir is deleted first; if that fails, a sibling named with the current time
     * in milliseconds is used, for example devmgr1700000000000.
     */
    private File mkContextTmpDir(String url, String contextName) {
        File tmp = new File(tmpdir, contextName);
        if (tmp.exists()) {
            boolean b = this.deleteDir(tmp);
            if (!b) {
                tmp = new File(tmpdir, contextName + System.currentTimeMillis());
            }
        }
        // deleteOnExit removes a directory only if it is empty at JVM exit.
        tmp.deleteOnExit();
        boolean mkdir = tmp.mkdir();
        if (!mkdir) {
            LOG.warn("Failed to create temp directory {}", tmp.getAbsolutePath());
        }

        //extract the war file into the temp directory
        try (Resource jarResource = Resource.newResource(url);
             Resource jr = JarResource.newJarResource(jarResource);) {
            // Extraction errors are logged and the possibly empty directory is still returned, so
            // the context starts from whatever was copied.
            jr.copyTo(tmp);
        } catch (Exception e) {
            LOG.error("Error extracting war file", e);
        }
        return tmp;
    }

    private void setConnectors(List<ServerConnector> connectors) throws Exception {
        //need to remove old one
        Connector[] tmp = server.getConnectors();
        // Removes every existing connector, then installs the given list; on the first call from
        // startWeb the new Server has none.
        if (tmp != null) {
            Connector[] oldCon = new Connector[tmp.length];
            for (int i = 0; i < tmp.length; i++) {
                oldCon[i] = tmp[i];
            }
            for (Connector c : oldCon) {
                if (c != null) {
                    server.removeConnector(c);
                }
            }
        }

        Connector[] listOConnectors = new Connector[connectors.size()];
        connectors.toArray(listOConnectors);
        // The array keeps the list order, HTTP before HTTPS.
        server.setConnectors(listOConnectors);
    }

    /**
     * Takes the last path segment and cuts it at the first .war: C:\apps\devmgr.war gives devmgr,
     * /x/docs gives docs, /x/app.war.bak gives app, and a trailing slash gives an empty name.
     */
    private String findContextName(String url) {
        String tmp = url.replace('\\', '/');
        int start = tmp.lastIndexOf("/") + 1;
        int end = tmp.indexOf(".war", start);
        end = (end == -1) ? tmp.length() : end;
        return tmp.substring(start, end);
    }

    /**
     * Blocks the caller until Jetty's thread pool has stopped.
     */
    public void waitOnServer() throws InterruptedException {
        server.join();
    }

    /**
     * Retrieves the settings configuration from the JSON file if it exists
     * @return SettingsConfiguration : The configuration retrieved from the JSON file, or null if the file does not
     * exist.
     */
    public SettingsConfiguration getSettingsConfiguration() {
        // Parsed on every call, without caching; a missing file gives null.
        if (settingsFile.exists()) {
            return WebServerUtils.getPojoFromJson(settingsFile, SettingsConfiguration.class);
        }

        return null;
    }

    /**
     * Stop the web server.
     *
     * @throws Exception : Thrown if there is a failure during server shutdown.
     */
    private void stop() throws Exception {
        // Stops the server and then each connector in turn.
        server.stop();
        for (Connector c : server.getConnectors()) {
            c.stop();
        }
    }

    /**
     * HTTP is added only when port is not -1 and HTTPS only when sslport is not -1; with both
     * disabled the list is empty and the server has no connector.
     */
    private List<ServerConnector> mkConnectors() throws Exception {
        List<ServerConnector> ret = new ArrayList<ServerConnector>();

        int sslport = config.getSslport();

        // The wildcard host binds the HTTP connector to every IPv4 interface.
        String[] hosts = new String[]{"0.0.0.0"};
        for (String host : hosts) {
            int port = config.getPort();
            if (port != -1) {
                HttpConfiguration httpConf = new HttpConfiguration();
                // Suppresses the Server header; with HTTPS enabled, its port and scheme become the
                // secure target for confidential redirects.
                httpConf.setSendServerVersion(false);
                if (sslport != -1) {
                    httpConf.setSecurePort(sslport);
                    httpConf.setSecureScheme("https");
                }
                ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConf));
                connector.setPort(port);
                connector.setHost(host);
                ret.add(connector);
            }

            if (sslport != -1) {
                ServerConnector ssl_connector = mkSslConnector();
                ret.add(ssl_connector);
            }
        }

        return ret;
    }

    /**
     * Every call builds a fresh SSL context from the current keystore, truststore and settings;
     * restartSslConnectors relies on this to pick up new certificates.
     */
    private ServerConnector mkSslConnector() throws KeyStoreException, IOException, NoSuchAlgorithmException,
        CertificateException {
        int sslport = config.getSslport();

        SslContextFactory sslFactory = mkContextFactory();

        HttpConfiguration https_config = new HttpConfiguration();
        https_config.setSendServerVersion(false);
        https_config.setSecurePort(sslport);
        https_config.setSecureScheme("https");
        https_config.addCustomizer(new SecureRequestCustomizer());
        // TLS is negotiated first and then hands off to HTTP/1.1; SecureRequestCustomizer adds TLS
        // details such as the client certificate to each request.
        ServerConnector ssl_connector = new ServerConnector(server,
            new SslConnectionFactory(sslFactory, "http/1.1"), new HttpConnectionFactory(https_config));

        // No host is set, so Jetty binds this connector to all interfaces.
        ssl_connector.setPort(sslport);

        if (config.isEmbedded()) {
            // Only embedded servers attach SSLConnectionListener as a bean on the connector.
            ssl_connector.addBean(new SSLConnectionListener());
        }

        return ssl_connector;
    }

    /**
     * Builds the SSL context factory from the keystore and truststore.
     *
     * @return : SSL context with keystore
     * @throws KeyStoreException        : Thrown if keystore is invalid
     * @throws IOException              : Thrown if the keystore can't be read
     * @throws NoSuchAlgorithmException : Thrown if there is an algorithm mismatch
     * @throws CertificateException     : Thrown if there is an error with a certificate inside the keystore
     */
    @SuppressFBWarnings(value = "HARDCODED_CREDENTIALS", justification = "07/10/18:Intentional:jdoe")
    private SslContextFactory mkContextFactory()
        throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // Loads the keystore as JKS with keyStorePassword, which is also used to recover the
        // private keys below; an unrecoverable key is logged, not thrown.
        KeyStore keystore = KeyStore.getInstance("JKS");
        try (InputStream is = new FileInputStream(keyStoreFile)) {
            keystore.load(is, keyStorePassword.toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        try {
            keyManagerFactory.init(keystore, keyStorePassword.toCharArray());
        } catch (UnrecoverableEntryException e) {
            LOG.warn("Unable to initialize the keyManagerFactory.", e);
        }
        //retrieve the settings configuration from the settings file
        SettingsConfiguration settingsConfiguration = getSettingsConfiguration();
        // Without settings or revocation settings, all three options below fall back to off, off
        // and an empty responder URI.
        Optional<CertRevocatSettings> certRevocatSettings = Optional.empty();
        if (settingsConfiguration != null) {
            certRevocatSettings = Optional.ofNullable(settingsConfiguration.getCertRevocatSettings());
        }
        //retrieve the strict verification setting if it is available, false otherwise
        boolean strictCertVerificationEnabled =
            certRevocatSettings.isPresent() ? certRevocatSettings.get().getStrictCertVerificationEnabled() : false;
        //retrieve the enable revocation checking setting if it is available, false otherwise
        boolean enableRevocationChecking =
            certRevocatSettings.isPresent() ? certRevocatSettings.get().getRevocationChecking() : false;
        //retrieve the optional responder address if it is available, empty string otherwise
        String ocspResponderUri =
            certRevocatSettings.isPresent() ? certRevocatSettings.get().getOcspResponderAddress() : "";
        //create the custom trust manager to incorporate the above settings
        ChainedTrustManager chainedTrustManager = new ChainedTrustManager(trustStoreFile, trustStorePassword,
            enableRevocationChecking, strictCertVerificationEnabled, ocspResponderUri, config.isEmbedded());
        //set up the single custom trust manager
        TrustManager[] trustManagers = new TrustManager[]{chainedTrustManager};

        // ChainedTrustManager is the only trust manager, so it alone decides which client
        // certificates are accepted; a null SecureRandom lets the JDK pick its default source.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        try {
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
        } catch (KeyManagementException e) {
            LOG.error("Unable to initialize the sslContext.", e);
        }
        // Becomes the JVM-wide default context, so later SSLContext.getDefault callers in this
        // process use this key and trust setup.
        SSLContext.setDefault(sslContext);

        SslContextFactory sslFactory = new SslContextFactory();
        sslFactory.setSslContext(sslContext);

        String excludedProtocols = config.getExcludedProtocols();
        if (excludedProtocols != null && excludedProtocols.length() > 0) {
            // Split on commas without trimming: TLSv1,TLSv1.1 gives two entries, but a space after
            // a comma stays part of the next name.
            String[] listOfProtocols = excludedProtocols.split(",");
            sslFactory.addExcludeProtocols(listOfProtocols);
        }

        // Reads from the context installed as default just above and logs each protocol it
        // supports.
        String[] protocols = SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
        if (protocols != null) {
            for (String protocol : protocols) {
                LOG.trace("SSL protocol {} is enabled.", protocol);
            }
        }

        // none: no certificate requested; request: asked for but optional; required: the handshake
        // fails without one.
        switch (config.getClientAuth()) {
            case none:
                sslFactory.setWantClientAuth(false);
                sslFactory.setNeedClientAuth(false);
                break;
            case request:
                sslFactory.setWantClientAuth(true);
                sslFactory.setNeedClientAuth(false);
                break;
            case required:
                sslFactory.setWantClientAuth(true);
                sslFactory.setNeedClientAuth(true);
                break;
            default:
                break;
        }

        return sslFactory;
    }

    /**
     * Keytool needs the CN to start with a letter: numeric IPv4 text such as an address from
     * getHostNameFromNetworkInterfaces is rejected, while null or empty also fails.
     */
    private boolean isHostnameValidForKeytool(String cn) {
        return cn != null && (!cn.isEmpty()) && Character.isAlphabetic(cn.charAt(0));
    }

    /**
     * Non-embedded: CN from the host name, or the first usable address, or localhost, with SANs
     * from getSANS. Embedded: CN from the first wan0 address, else wan1, else localhost, with only
     * those addresses as ip SANs.
     */
    private void mkSelfSignedCertAndKeystore(File file, String passwd) throws SocketException {
        KeytoolWrapper wrapper = new KeytoolWrapper();
        wrapper.setWorkDir(file.getParentFile());
        wrapper.setStorePassword(passwd);
        wrapper.setKeyFile(file.getName());
        String host;
        String[] sansToUse;

        if (!config.isEmbedded()) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                host = getHostNameFromNetworkInterfaces();
            }

            if (!isHostnameValidForKeytool(host)) {
                host = DEFAULT_HOSTNAME;
            }

            sansToUse = getSANS(host);
        } else {
            String wan0 = null;
            String wan1 = null;
            List<String> ips = new ArrayList<>();
            Enumeration<NetworkInterface> infs = NetworkInterface.getNetworkInterfaces();
            while (infs.hasMoreElements()) {
                NetworkInterface inf = infs.nextElement();
                List<InterfaceAddress> interfaceAddresses = inf.getInterfaceAddresses();
                // Interfaces are matched by display name, so only those named exactly wan0 or wan1
                // contribute.
                if ("wan0".equals(inf.getDisplayName())) {
                    for (InterfaceAddress addr : interfaceAddresses) {
                        try {
                            // Rebuilding from raw bytes gives plain numeric text without any IPv6
                            // scope suffix.
                            String ipAddr = InetAddress.getByAddress(addr.getAddress().getAddress()).getHostAddress();
                            ips.add("ip:" + ipAddr);
                            wan0 = (wan0 == null) ? ipAddr : wan0;
                        } catch (UnknownHostException e) {
                            LOG.warn("Caught exception getting IP address for self signed certificate", e);
                        }
                    }
                } else if ("wan1".equals(inf.getDisplayName())) {
                    for (InterfaceAddress addr : interfaceAddresses) {
                        try {
                            String ipAddr = InetAddress.getByAddress(addr.getAddress().getAddress()).getHostAddress();
                            ips.add("ip:" + ipAddr);
                            wan1 = (wan1 == null) ? ipAddr : wan1;
                        } catch (UnknownHostException e) {
                            LOG.warn("Caught exception getting IP address for self signed certificate", e);
                        }
                    }
                }
            }

            // Example: wan0 with no address and wan1 with one gives that wan1 address as CN;
            // neither gives localhost with an empty SAN list.
            host = (wan0 != null) ? wan0 : ((wan1 != null) ? wan1 : DEFAULT_HOSTNAME);
            sansToUse = new String[ips.size()];
            ips.toArray(sansToUse);
        }

        try {
            LOG.info("Creating Cert - Host Entry: {}", host);

            if (sansToUse.length > 0) {
                LOG.info("Creating Cert - SANs Entries: {}", String.join(", ", sansToUse));
            } else {
                LOG.info("Creating Cert - No SANs");
            }

            wrapper.genKeyPair(host, sansToUse);
        } catch (Exception e) {
            // A partial store file is removed, or marked for deletion at exit when removal fails,
            // so the next start regenerates it; the exception is rethrown.
            if (!file.delete()) {
                LOG.info("Error deleting temporary file: {}", file.getName());
                file.deleteOnExit();
            }
            LOG.info("Error creating SSL Cert: ", e);
            throw e;
        }
        LOG.info("Creating Self Signed Certificate on: {}", host);
    }

    /**
     * Deletes the certificate under the jetty alias from the truststore, using the store's own
     * password.
     */
    private void cleanUpTruststore() {
        KeytoolWrapper keyToolWrapper = new KeytoolWrapper();
        keyToolWrapper.setWorkDir(trustStoreFile.getParentFile());
        keyToolWrapper.setKeyFile(trustStoreFile.getName());
        keyToolWrapper.setStorePassword(trustStorePassword);
        try {
            keyToolWrapper.deleteCert("jetty");
        } catch (Exception e) {
            LOG.info("Error deleting the self-signed certificate from the truststore.", e);
            // The try body throws only unchecked exceptions, so this rethrow passes unchecked out
            // of initKeystoresTruststores.
            throw e;
        }
    }

    /**
     * Returns sorted, de-duplicated SANs: the two dns entries plus one ip entry per address on
     * every up interface, loopback included, except wildcard and multicast addresses.
     */
    private String[] getSANS(String host) throws SocketException {
        Set<String> ipSANS = new TreeSet<>();

        // All certs for localhost should have that as a SAN
        ipSANS.add("dns:localhost");

        // The certificate CN is also stored as a SANS dns entry.
        ipSANS.add("dns:" + host);

        // A TreeSet sorts text, so dns: entries precede ip: entries; when host is localhost the
        // two dns entries collapse into one.
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface element = networkInterfaces.nextElement();

            if (element.isUp()) {
                Enumeration<InetAddress> inetAddresses = element.getInetAddresses();

                while (inetAddresses.hasMoreElements()) {
                    InetAddress addr = inetAddresses.nextElement();

                    if (!addr.isAnyLocalAddress() && !addr.isMulticastAddress()) {
                        try {
                            String ip = InetAddress.getByAddress(addr.getAddress()).getHostAddress();
                            ipSANS.add("ip:" + ip);
                        } catch (UnknownHostException e) {
                            LOG.warn("Caught exception getting IP address for self signed certificate", e);
                        }
                    }
                }
            }
        }
        return ipSANS.toArray(new String[ipSANS.size()]);
    }

    /**
     * Reloads the users file registered under userPropFile's path; an I/O error is logged and the
     * previously loaded users stay in effect.
     */
    private void reloadSha256Properties() {
        LOG.info("In reload SHA256 properties");
        try {
            Sha256ConfigFactory.getConfig(userPropFile.getAbsolutePath()).loadProps();
        } catch (IOException ioe) {
            LOG.warn("Error while reloading SHA256 properties", ioe);
        }
    }

    /**
     * Public entry point that runs the same clear-and-load as startup.
     */
    public void reloadLdapConfiguration() {
        LOG.info("In reload LDAP configuration");

        initializeLdapConfig(workingDirFile);
    }

    /**
     * Synchronized so an MBean call and a broker-triggered reload don't replace connectors at the
     * same time.
     */
    @Override
    public synchronized void restartSslConnectors() {
        LOG.info("In reset SSL Connector");
        LOG.info("resetting SSL Connector");
        try {
            // Iterates a snapshot array, so the connector added inside the loop is not visited
            // again.
            Connector[] connectors = server.getConnectors();
            for (Connector c : connectors) {
                if (c instanceof ServerConnector) {
                    ServerConnector con = (ServerConnector) c;
                    boolean isSsl = false;
                    Collection<ConnectionFactory> connectionFactories = con.getConnectionFactories();
                    for (ConnectionFactory factory : connectionFactories) {
                        if (factory instanceof SslConnectionFactory) {
                            isSsl = true;
                            break;
                        }
                    }
                    // Plain HTTP connectors have no SslConnectionFactory and are left running.
                    if (isSsl) {
                        c.stop();
                        server.removeConnector(c);
                        // The old connector is stopped before the new one starts, so the HTTPS
                        // port stops accepting connections for a moment.
                        ServerConnector sslCon = mkSslConnector();
                        sslCon.start();
                        server.addConnector(sslCon);
                    }
                }
            }
        } catch (Exception e) {
            // An exception at any step is logged, and connectors not reached yet keep their old
            // context.
            LOG.info("Error reloading SSL Connectors", e);
        }
    }

    private List<String> findWarsInUpdateDir() {
        return findWarsInDir(updateAppsDir);
    }

    private List<String> findWarsInWebappsdir() {
        return findWarsInDir(readOnlyAppsDir);
    }

    /**
     * Lists names ending in .war (case-sensitive) as absolute paths; a directory named like a war
     * also matches, and an unreadable or missing path gives an empty list.
     */
    private List<String> findWarsInDir(File path) {
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".war");
            }
        };

        String[] list = path.list(filter);
        List<String> ret = new ArrayList<String>();
        if (list != null) {
            for (String s : list) {
                File f = new File(path, s);
                ret.add(f.getAbsolutePath());
            }
        }
        return ret;
    }

    private List<String> findContextInUpdateDir() {
        return findContextInDir(updateAppsDir);
    }

    private List<String> findContextInWebappsdir() {
        return findContextInDir(readOnlyAppsDir);
    }

    /**
     * Lists each subdirectory as an absolute path, so exploded web apps are picked up; an
     * unreadable or missing directory gives an empty list.
     */
    private List<String> findContextInDir(File dir) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        };

        String[] list = dir.list(filter);
        List<String> ret = new ArrayList<String>();
        if (list != null) {
            for (String s : list) {
                File f = new File(dir, s);
                ret.add(f.getAbsolutePath());
            }
        }
        return ret;

    }

    /**
     * Deletes children first, then the directory itself; the result is false whenever the path
     * itself was not removed, including when it never existed.
     */
    public boolean deleteDir(File dir) {
        boolean ret = true;
        if (dir.isDirectory()) {
            File[] list = dir.listFiles();
            if (list != null) {
                for (File f : list) {
                    ret = deleteDir(f);
                }
            }
        }

        boolean delete = dir.delete();
        ret = delete & ret;
        if (!delete) {
            LOG.trace("Error removing dir: {}", dir.getAbsolutePath());
        }
        return ret;
    }

    @Override
    public void stopWebApp(String pathToSearch) {
        QuickStartWebApp ap = findWebApp(pathToSearch);
        if (ap != null) {
            try {
                ap.stop();

                Handler[] handlers = server.getHandlers();
                // Prints the top-level handler count, which stays the same because the stopped app
                // is not removed.
                System.out.println("Handler count for " + pathToSearch + " at Stop:" + handlers.length);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches the top-level handlers and any nested collections, returning null when no context
     * has this path.
     */
    public QuickStartWebApp findWebApp(final String pathToSearch) {
        Handler[] handlers = server.getHandlers();
        return searchHandlers(handlers, pathToSearch);
    }

    /**
     * Prints the path of each non-matching web app to standard output while searching.
     */
    private QuickStartWebApp searchHandlers(Handler[] handlers, String pathToSearch) {
        QuickStartWebApp ret = null;
        for (Handler x : handlers) {

            if (x instanceof QuickStartWebApp) {
                QuickStartWebApp app = (QuickStartWebApp) x;
                String path = app.getContextPath();
                if (pathToSearch.equals(path)) {
                    ret = app;
                    break;
                }
                System.out.println(path);
            } else if (x instanceof HandlerCollection) {
                HandlerCollection collection = (HandlerCollection) x;
                Handler[] childHandlers = collection.getHandlers();
                ret = searchHandlers(childHandlers, pathToSearch);
            }
        }
        return ret;
    }

    @Override
    public void startWebApp(String pathToSearch) {

        // The app is started again in place, with the same context object, settings and session
        // cache it had before.
        QuickStartWebApp ap = findWebApp(pathToSearch);
        if (ap != null) {
            try {
                // Stopping the app dropped the login service setupHandlers gave its security handler.
                if (serviceToUse != null) {
                    ap.getSecurityHandler().setLoginService(serviceToUse);
                }
                ap.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void reloadWebApps() throws Exception {

        Handler[] currentHandlers = server.getHandlers();
        if (currentHandlers != null && currentHandlers.length > 0) {
            //Stop all the handlers
            HandlerCollection handlers = (HandlerCollection) currentHandlers[0];
            handlers.stop();
            Handler[] currentHandlerList = handlers.getHandlers();
            if (currentHandlerList != null) {
                // The array is a snapshot, so removing handlers while looping over it doesn't skip
                // any.
                for (Handler h : currentHandlerList) {
                    h.stop();
                    h.destroy();
                    handlers.removeHandler(h);
                }
            }
            //scan for webapps and then start them back up.
            List<ContextHandler> webApps = findWebApps();
            // Rebuilds gzip, login, cookie and filter settings, and a new session cache when
            // /devmgr is found again.
            setupHandlers(webApps, handlers);
            handlers.start();
            registerWebAppContext(webApps);
        }
    }

    /**
     * Only full web applications are registered; the plain redirect context is skipped.
     */
    private void registerWebAppContext(List<ContextHandler> webApps) {
        for (ContextHandler handler : webApps) {
            if (handler instanceof WebAppContext) {
                WebAppContext x = (WebAppContext) handler;
                WebappVersionManager.getInstance().registerContext(x);
            }
        }
    }

    @Override
    public String debugAllocMemory(int sizeBytes) {
        // Accepts 1 byte to 30 MiB (31,457,280 bytes) per call; every array stays referenced from
        // allocList, and nothing in this class clears that list.
        if (sizeBytes > 0 && sizeBytes <= 30 * 1024 * 1024) {
            if (allocList == null) {
                allocList = new ArrayList<>();
            }
            allocList.add(new byte[sizeBytes]);
            return "Allocated new memory, size: " + sizeBytes;
        }

        return "Request not allowed, size: " + sizeBytes;
    }

    @Override
    public void simulateOffHeapMemoryLeak(int sizeMBytes) {
        if (offHeapMemoryLeak == null) {
            offHeapMemoryLeak = new ArrayList<>();
        }
        // The size is in MiB: 1 gives 1,048,576 bytes of direct memory. The int product overflows
        // above 2047, and a negative size makes allocateDirect throw.
        offHeapMemoryLeak.add(ByteBuffer.allocateDirect(sizeMBytes * 1024 * 1024));
    }

    @Override
    public void clearOffHeapMemoryLeak() {
        // Drops the references only; the direct memory is returned once the garbage collector
        // frees the buffers.
        if (offHeapMemoryLeak != null) {
            offHeapMemoryLeak.clear();
        }
    }

    @Override
    public int getCurrentThreadCount() {
        // Current thread count of the Jetty pool, between zero and maxThreadCount.
        return server.getThreadPool().getThreads();
    }

    @Override
    public int getMaxThreadCount() {
        // The configured maximum, available even before startWeb creates the pool.
        return maxThreadCount;
    }

    /**
     * Package-private access to the Jetty server, used here by the session settings reload; it is
     * null before startWeb.
     */
    Server getServer() {
        return server;
    }

    private boolean isRunningOnController() {
        // Non-embedded servers are never on the controller; embedded ones are on it exactly when
        // the fixed host name resolves.
        if (!config.isEmbedded()) {
            return false;
        }

        InetAddress address;
        try {
            address = InetAddress.getByName("dom0-this");
        } catch (UnknownHostException e) {
            address = null;
        }

        return (address != null);
    }

    /**
     * Records the FIPS self-test result as a system property, then, when the device file is
     * readable, installs a prediction-resistant SHA-256 DRBG as the Bouncy Castle default random.
     */
    private void initializeRandom() {
        try {
            if (!FipsStatus.isReady()) {
                LOG.warn("FIPS self-test failed");
                System.setProperty(FIPS_SELFTEST_STATUS, "fail");
            } else {
                LOG.info("FIPS self-test passed");
                System.setProperty(FIPS_SELFTEST_STATUS, "pass");
            }
        } catch (Exception exception) {
            LOG.warn("FIPS self-test error", exception);

            System.setProperty(FIPS_SELFTEST_STATUS, "error");
        }

        // Initialize FIPS random from the hardware random device.
        // Note: If the device is not present - FIPS random setup will be skipped.
        File randomDevice = new File("/dev/hwrng");

        // The device test only decides whether this block runs; the DRBG itself is built from the
        // library's default entropy source.
        if (randomDevice.exists() && randomDevice.canRead()) {
            try {
                // The builder is given a null nonce and prediction resistance on; the instance
                // then replaces the registrar's random for later crypto operations.
                FipsDRBG.Builder builder = FipsDRBG.SHA256.fromDefaultEntropy();

                // Build a new instance with the prediction resistance flag set.
                SecureRandom secureRandom = builder.build(null, true);

                // Set FIPS to use our customized secure random.
                CryptoServicesRegistrar.setSecureRandom(secureRandom);

                // Rotate random buffer.
                byte[] buffer = new byte[64];

                // Draws 1024 blocks of 64 bytes, 65,536 bytes in all, and discards them before
                // use.
                for (int i = 0; i < 1024; i++) {
                    secureRandom.nextBytes(buffer);
                }

                LOG.info("FIPS initialization complete");
            } catch (Exception exception) {
                LOG.warn("FIPS initialization error", exception);
            }
        } else {
            LOG.warn("FIPS initialization skipped, device not available");
        }
    }

    /**
     * Sink for the redirected stdout and stderr: it collects bytes until a newline, then logs the
     * line with its prefix at the stream's level.
     */
    private static class LogStream extends OutputStream {
        enum Level {
            INFO, WARN
        }

        /**
         * Holds the bytes of the current line; text that never ends in a newline stays here, since
         * the stream has no flush handling.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final Level logLevel;
        private final String prefix;

        LogStream(Level logLevel, String prefix) {
            this.logLevel = logLevel;
            this.prefix = prefix;
        }

        @Override
        public void write(int dataByte) throws IOException {
            // Blank lines are dropped; a carriage return before the newline stays at the end of
            // the logged text.
            if (dataByte == '\n') {
                if (buffer.size() > 0) {
                    // The PrintStreams around this stream write UTF-8.
                    String line = prefix + buffer.toString(StandardCharsets.UTF_8);

                    // The enum has two values, so the default branch is reached only if a level is
                    // added without a case.
                    switch (logLevel) {
                        case INFO:
                            LOG.info(line);
                            break;
                        case WARN:
                            LOG.warn(line);
                            break;
                        default:
                            LOG.warn("Unhandled log level: {}", logLevel);
                            break;
                    }

                    // Resets after each logged line, so the next line starts empty.
                    buffer.reset();
                }
            } else {
                buffer.write(dataByte);
            }
        }
    }

    /**
     * Returns the text of the first address on an up, non-loopback interface, skipping wildcard,
     * loopback and multicast addresses; any error or no match gives null.
     */
    private String getHostNameFromNetworkInterfaces() {
        try {
            Enumeration<NetworkInterface> iterNetwork = NetworkInterface.getNetworkInterfaces();
            while (iterNetwork.hasMoreElements()) {
                NetworkInterface network = iterNetwork.nextElement();
                if (!network.isUp() || network.isLoopback()) {
                    continue;
                }

                Enumeration<InetAddress> iterAddress = network.getInetAddresses();
                while (iterAddress.hasMoreElements()) {
                    InetAddress address = iterAddress.nextElement();
                    if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isMulticastAddress()) {
                        continue;
                    }

                    // The result is numeric text, not a name, so IPv4 text then fails
                    // isHostnameValidForKeytool and the caller falls back to localhost.
                    return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
            // ignore
        }

        return null;
    }

    /**
     * Sends a session timeout message when a session is destroyed after its idle time has expired.
     */
    private static class SessionListener implements HttpSessionListener {

        /**
         * Creation needs no action; only destruction is examined.
         */
        @Override
        public void sessionCreated(HttpSessionEvent se) {
            // no-op
        }

        /**
         * Sends logSessionTimeout with the session's user attribute, possibly null, only when the
         * session was idle past its limit; a logout before expiry sends nothing.
         */
        @Override
        public void sessionDestroyed(HttpSessionEvent se) {
            HttpSession session = se.getSession();
            // Seconds to milliseconds in long arithmetic; zero or a negative interval means the
            // session had no idle limit, so no timeout is reported.
            long idleTime = session.getMaxInactiveInterval() * 1000L;
            if (idleTime > 0) {
                // Example: a 1800-second limit and a last access 1,900,000 ms ago gives 1,800,000
                // less than 1,900,000 elapsed, so a timeout message is sent.
                if ((session.getLastAccessedTime() + idleTime) < System.currentTimeMillis()) {
                    String user = (String) session.getAttribute("user");
                    WebServerMessageBrokerClient webServerMessageBrokerClient =
                                            WebServerMessageBrokerClient.getInstance();
                    webServerMessageBrokerClient.sendTextMessage("logSessionTimeout", user, 0);
                }
            }
        }
    }
}
