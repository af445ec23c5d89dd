/*
 * Keeps the deployed web applications up to date and answers upgrade requests arriving over JMS. A
 * download fetches a properties file of context versions and war names from the update URL, saves
 * each newer war as a temp file in the working webapps directory, then installs the wars with .old
 * backups and puts the backups back if any rename fails. Downloads start from queue requests, from
 * the MBean, or on a randomized schedule. The AtomicBoolean allows one download at a time, and
 * each job runs on the one-thread pool and reports through an onDone callback. The queue listener,
 * the onDone callbacks and the scheduled task all use the one JMS session, so code that touches it
 * synchronizes on the instance.
 */
package com.dalritra.aa.webserver.server;

import com.dalritra.aa.webserver.update.ChainedTrustManager;
import com.dalritra.aa.webserver.update.UpgradeHelperMethods;
import com.dalritra.aa.webserver.update.UpgradeManager;

import devmgr.api.model.ContainerMessageTypes;
import devmgr.api.model.ReloadSoftwareStatus;
import devmgr.api.model.UpgradeDownloadStatus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeManagerImpl implements UpgradeManagerImplMBean, UpgradeManager {

    private static final Logger LOG = LoggerFactory.getLogger(UpgradeManagerImpl.class);

    /**
     * Base URL used when the constructor gets a null url; it already ends with a slash, so file
     * names are appended directly.
     */
    private static final String UPDATE_URL = "https://203.0.113.10/"; 

    public static final String MSGTYPE = "msgtype";
    public static final String MSGSTATUS = "msgstatus";

    /**
     * Body text for successful reload replies and for the started/alreadyRunning download replies;
     * it is also the initial lastDownloadStatusMessage.
     */
    String SUCCESS_STATUS = "";

    /**
     * One thread runs both the scheduled automatic check and every download job, so they run one
     * after another and never at the same time.
     */
    private ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(1);

    /**
     * Each finished job sets this: null on success, or the thrown exception. onDone callbacks and
     * downloadUpdates read it after the job ends.
     */
    private Exception lastDownloadError;

    private final boolean autoDownload;

    private final File workingWebApps;

    private final String url;

    /**
     * Names the properties file that is fetched: appKey + ".properties" under the base URL.
     */
    final String appKey;

    private static final String TMP_FILE_PREFIX = "tmpdownload-";
    private WebappVersionManager versionManager;

    private Session session;

    /**
     * Requests are read from update-queue-req, version replies go to update-queue-resp, and reload
     * and download results go to the webserverevents topic.
     */
    Queue upgradeReqQueue;
    Queue upgradeRespQueue;
    Topic eventTopic;

    /**
     * Source of the randomized delays for automatic checks.
     */
    Random random = new Random();

    public UpgradeManagerImpl(WebappVersionManager versionManager, String appKey, boolean autoDownload,
            File workingDir,
            String url) throws JMSException {
        // This subdirectory holds the installed wars, their .old backups and the temp downloads.
        workingWebApps = new File(workingDir, "webapps");

        if (!workingWebApps.exists()) {
            if (!workingWebApps.mkdir()) {
                LOG.warn("Failed to create working webapps directory at {}", workingDir.getAbsolutePath());
            }
        }

        this.versionManager = versionManager;

        this.appKey = appKey;
        this.autoDownload = autoDownload;

        // Adds a trailing slash so file names can be appended: "base" becomes "base/", and "base/"
        // stays the same.
        this.url = url != null ? (url.endsWith("/") ? url : url + "/") : UPDATE_URL;

        // The MBean is registered before the JMS setup, so it stays registered even if the
        // constructor then throws JMSException.
        initMBean();
        
        try {
            WebServerMessageBrokerClient client = WebServerMessageBrokerClient.getInstance();
            this.session = client.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
            this.upgradeReqQueue = session.createQueue("update-queue-req");
            this.upgradeRespQueue = session.createQueue("update-queue-resp");
            MessageConsumer consumer = session.createConsumer(this.upgradeReqQueue);
            // Requests arrive asynchronously and are all passed to the synchronized
            // handleUpgradeRequestFromQueue.
            consumer.setMessageListener(new MessageListener() {
                @Override
                public void onMessage(Message message) {
                    handleUpgradeRequestFromQueue(message);
                }
             }
            );
            this.eventTopic = session.createTopic("webserverevents");
        } catch (IllegalStateException e) {
            // Without the broker client no request could be answered.
            throw new JMSException(e.getMessage());
        }
        

        // First check within a day, then every 24 to 46 hours
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // Its replies carry the correlation id "auto". Any Throwable is only logged, so
                // the rescheduling below still runs.
                try {
                    handleDownloadRequest("auto", null);
                } catch (Throwable e) {
                    LOG.info("Error with auto download", e);
                }
                if (autoDownload) {
                    int delay = random.nextInt(23)+24;
                    // The task schedules itself again only after it finishes, so a run never
                    // overlaps the next one.
                    threadPool.schedule(this, delay, TimeUnit.HOURS);
                }
            }

        };
        if (autoDownload) {
            // nextInt(23)+1 gives 1 to 23 hours; a draw of 0 means the first check runs after 1
            // hour.
            int delay = random.nextInt(23)+1;
            threadPool.schedule(run, delay, TimeUnit.HOURS);
        }
    }

    // The listener, the download's answer and the automatic download share the one session.
    private synchronized void handleUpgradeRequestFromQueue(Message message) {
        try {
            String msgType = message.getStringProperty(MSGTYPE);
            // A missing or unknown msgtype makes valueOf throw a runtime exception, which the
            // JMSException catch does not handle. Known types not in the switch are ignored.
            ContainerMessageTypes type = ContainerMessageTypes.valueOf(msgType);
            switch (type) {
            case upgradeDownload: {
                // A request whose text is "true" downloads without the version check.
                String text = message instanceof TextMessage ? ((TextMessage) message).getText() : null;
                handleDownloadRequest(message.getJMSCorrelationID(), text);
                break;
            }
            case reload: {
                handleReload(message);
                break;
            }
            case getVersions: {
                handleFetchVersions(message);
                break;
            }
            }
        } catch (JMSException e) {
            LOG.info("Unable to send download response", e);
        }
    }

    private void handleFetchVersions(Message message) throws JMSException {
        String corlId = message.getJMSCorrelationID();
        // Only files ending in .war count as staged. listFiles returns null if the directory can't
        // be read, so the list stays empty.
        final File[] stagedWarFiles = workingWebApps.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".war");
            }

        });
        final List<WebContextMetaData> stagedMetaData = new ArrayList<>();
        if (stagedWarFiles != null) {
            for (File f : stagedWarFiles) {
                // Null results are kept in the list and skipped when the reply is built.
                final WebContextMetaData data = WebappVersionManager.fetchWebContextMetaData(f);
                stagedMetaData.add(data);
            }
        }

        Collection<WebContextMetaData> currentContext = this.versionManager.getRegisteredContexts();
        // Sends two MapMessages with the same correlation id, marked by versionset "staged" and
        // then "current". Each maps a context to its version and leaves out entries whose context
        // or version is null.
        MessageProducer producer = this.session.createProducer(upgradeRespQueue);
        {
            MapMessage respMsg = this.session.createMapMessage();
            respMsg.setStringProperty(MSGTYPE, ContainerMessageTypes.getVersions.name());
            respMsg.setJMSCorrelationID(corlId);
            respMsg.setStringProperty("versionset", "staged");
            for (WebContextMetaData data : stagedMetaData) {
                if (data != null) {
                    String context = data.getContext();
                    String version = data.getVersion();
                    if (context != null && version != null) {
                        // If two wars report the same context, the later one overwrites the
                        // earlier version.
                        respMsg.setString(context, version);
                    }
                }
            }
            producer.send(respMsg);
        }
        {
            MapMessage respMsg = this.session.createMapMessage();
            respMsg.setStringProperty(MSGTYPE, ContainerMessageTypes.getVersions.name());
            respMsg.setJMSCorrelationID(corlId);
            respMsg.setStringProperty("versionset", "current");
            for (WebContextMetaData data : currentContext) {
                if (data != null) {
                    String context = data.getContext();
                    String version = data.getVersion();
                    if (context != null && version != null) {
                        respMsg.setString(context, version);
                    }
                }
            }
            producer.send(respMsg);
        }
        producer.close();
    }

    private void handleReload(Message message) throws JMSException {
        String corlId = message.getJMSCorrelationID();
        // Reload results go to the event topic, not to the response queue.
        MessageProducer producer = this.session.createProducer(eventTopic);
        TextMessage textMessage = session.createTextMessage();
        textMessage.setJMSCorrelationID(corlId);
        textMessage.setStringProperty(MSGTYPE, ContainerMessageTypes.reload.name());
        try {
            // On success the status is success and the body is SUCCESS_STATUS. Any exception gives
            // status error with the exception message as the body.
            WebServer.getInstance().reloadWebApps();
            textMessage.setStringProperty(MSGSTATUS,  ReloadSoftwareStatus.success.name());
            textMessage.setText(SUCCESS_STATUS);
        } catch (Exception e) {
            textMessage.setStringProperty(MSGSTATUS,  ReloadSoftwareStatus.error.name());
            textMessage.setText(e.getMessage());
        }
        producer.send(textMessage);
        producer.close();
    }

    private synchronized void handleDownloadRequest(String corlId, String requestText) throws JMSException {
        // The same producer sends the immediate started/alreadyRunning reply and, through onDone,
        // the final result; onDone closes it after sending.
        final MessageProducer producer = this.session.createProducer(eventTopic);
        final Runnable onDone = new Runnable() {

            @Override
            public void run() {
                // onDone runs on the pool thread. Locking the instance keeps its use of the
                // session from mixing with the listener and the other handlers.
                synchronized (UpgradeManagerImpl.this) {
                    try {
                        TextMessage textMessage = session.createTextMessage();
                        textMessage.setJMSCorrelationID(corlId);
                        // The status is error if the job stored an exception. The body is that
                        // exception's message, or otherwise lastDownloadStatusMessage, such as
                        // "Updates downloaded".
                        String text = lastDownloadError == null ? UpgradeDownloadStatus.success.name()
                                : UpgradeDownloadStatus.error.name();
                        textMessage.setStringProperty(MSGSTATUS, text);
                        String msgBody = lastDownloadError != null ? lastDownloadError.getMessage() : lastDownloadStatusMessage;
                        textMessage.setText(msgBody);
                        textMessage.setStringProperty(MSGTYPE, ContainerMessageTypes.upgradeDownload.name());
                        producer.send(textMessage);
                        producer.close();
                    } catch (JMSException e) {
                        LOG.info("Unable to send download response", e);
                    }
                }
            }

        };

        final TextMessage textMessage = session.createTextMessage();
        textMessage.setJMSCorrelationID(corlId);
        textMessage.setStringProperty(MSGTYPE, ContainerMessageTypes.upgradeDownload.name());
        textMessage.setText(SUCCESS_STATUS);
        // parseBoolean treats null and any text other than "true" (in any letter case) as false,
        // so those requests do a version-checked download.
        final boolean force = Boolean.parseBoolean(requestText);
        // Returns false when another download already holds the running flag.
        boolean b = this.startDownloadIfNotRunning(force, onDone);
        if (!b) {
            textMessage.setStringProperty(MSGSTATUS, UpgradeDownloadStatus.alreadyRunning.name());
        } else {
            textMessage.setStringProperty(MSGSTATUS, UpgradeDownloadStatus.started.name());
        }
        // This method holds the instance lock until it returns and onDone must take that lock, so
        // the started reply always goes out before the final result.
        producer.send(textMessage);
        if (!b) {
            // No download was started, so onDone sends nothing more.
            producer.close();
        }
    }

    private void initMBean() {
        // Register an mbean
        try {
            MBeanServer mbserver = ManagementFactory.getPlatformMBeanServer();
            // An earlier registration under the same name is removed first so a new instance
            // replaces it. That removal fails on the first run, and the failure is ignored.
            ObjectName name = new ObjectName("com.ni.webserver:type=UpdateManager");
            try {
                mbserver.unregisterMBean(name);
            } catch (Throwable e) {
                // swallow
            }
            mbserver.registerMBean(this, name);
        } catch (Throwable ex) {
            // A registration failure is only logged; upgrades over JMS still work without the
            // MBean.
            LOG.info("Error setting up MBEAN", ex);
        }
    }

    /**
     * Deletes leftover temp downloads that match TMP_FILE_PREFIX. Called before and after each
     * download and when an install is rolled back.
     */
    void removeAllTmpFiles() {
        File[] oldFiles = workingWebApps.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(TMP_FILE_PREFIX);
            }

        });
        if (oldFiles == null) {
            return;
        }

        for (File f : oldFiles) {
            if (!f.delete()) {
                LOG.info("Trouble removing old tmp file: {}", f.getAbsolutePath());
            }
        }
    }

    /**
     * The only guard against downloads running at the same time. startDownloadIfNotRunning sets it
     * and the download job clears it.
     */
    private final AtomicBoolean downloadRunning = new AtomicBoolean(false);

    @Override
    public boolean isDownloadRunning() {
        return this.downloadRunning.get();
    }

    @Override
    public void downloadUpdates(final boolean skipVersionCheck) throws Exception {
        // Blocks the caller until the job ends and rethrows its error. If a download is already
        // running, it returns at once without waiting and without an error.
        final CountDownLatch latch = new CountDownLatch(1);

        final Runnable onDone = new Runnable() {

            @Override
            public void run() {
                latch.countDown();
            }

        };

        boolean b = startDownloadIfNotRunning(skipVersionCheck, onDone);
        if (b) {
            latch.await();
            if (this.lastDownloadError != null) {
                throw this.lastDownloadError;
            }
        }
    }

    private String lastDownloadStatusMessage = SUCCESS_STATUS;

    public boolean startDownloadIfNotRunning(final boolean skipVersionCheck, final Runnable onDone) {
        // compareAndSet lets exactly one of two racing callers start a download.
        boolean start = downloadRunning.compareAndSet(false, true);
        if (!start)
            return false;

        final Runnable run = new Runnable() {

            @Override
            public void run() {
                try {
                    doDownload(skipVersionCheck);
                    lastDownloadError = null;
                } catch (Exception e) {
                    lastDownloadError = e;
                } finally {
                    // Cleared in finally, so a failed download still frees the flag, and it is
                    // freed before onDone runs.
                    downloadRunning.set(false);
                }
                onDone.run();
            }

        };
        threadPool.execute(run);
        return true;
    }

    @SuppressFBWarnings(value = "(FB.RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "07/16/18:Intentional:devuser")
    private void doDownload(boolean skipVersionCheck) throws Exception {
        // Removes temp files left by an interrupted earlier run before starting new ones.
        removeAllTmpFiles();

        Map<String, URL> mapOfUrlsToDownload = fetchFilesToDownload(skipVersionCheck);

        // then download and rename
        Map<String, File> mapOfFilesToDownloaded = new HashMap<>();
        // Every war is downloaded before any installed war is touched. If a download throws, the
        // exception ends the method and the installed wars stay unchanged.
        for (Entry<String, URL> entry : mapOfUrlsToDownload.entrySet()) {
            // Random UUID names avoid clashes, and the prefix lets removeAllTmpFiles find the
            // files later.
            File f = new File(workingWebApps, TMP_FILE_PREFIX + UUID.randomUUID().toString());
            downloadURL(entry.getValue(), f);
            mapOfFilesToDownloaded.put(entry.getKey(), f);
        }

        // Then, backup everything
        boolean onError = false;
        Map<String, File> mapOfBackups = new HashMap<>();
        for (Entry<String, File> entry : mapOfFilesToDownloaded.entrySet()) {
            // For key "app", app.war is renamed to app.old and the temp file to app.war. A null
            // backup means there was no earlier war.
            File currentWar = new File(workingWebApps, entry.getKey() + ".war");
            if (currentWar.exists()) {
                File backup = new File(workingWebApps, entry.getKey() + ".old");
                // Deletes any older .old first so the rename can succeed; the result is not
                // checked.
                backup.delete();
                if (!currentWar.renameTo(backup)) {
                    onError = true;
                    break;
                }
                mapOfBackups.put(entry.getKey(), backup);
            } else {
                mapOfBackups.put(entry.getKey(), null);
            }

            File newWar = entry.getValue();
            if (!newWar.renameTo(new File(workingWebApps, entry.getKey() + ".war"))) {
                onError = true;
                break;
            }
        }

        // Rollback: for each context in mapOfBackups, delete its new .war and rename the .old
        // back. A context with a null backup just loses the new war. If backing up a war fails,
        // the loop stops before that context is added, so its installed war stays in place.
        if (onError) {
            for (Entry<String, File> entry : mapOfBackups.entrySet()) {
                String name = entry.getKey() + ".war";
                File tmp = new File(workingWebApps, name);
                if (!tmp.delete()) {
                    LOG.warn("Unable to delete backup file {}", tmp.getName());
                }
                File old = entry.getValue();
                if (old != null) {
                    if (!old.renameTo(tmp)) {
                        LOG.warn("Failed to rename {} to {}", old, tmp.getAbsolutePath());
                    }
                }
            }
            removeAllTmpFiles();
            throw new IOException("Unable to install the downloaded updates, the previous wars were restored");
        }

        // Zero entries means nothing newer was listed, or the properties file was not found.
        if (mapOfFilesToDownloaded.size() == 0) {
            lastDownloadStatusMessage = "No updates to download";
        } else {
            lastDownloadStatusMessage = "Updates downloaded";
        }

        removeAllTmpFiles();
    }

    Map<String, URL> fetchFilesToDownload(boolean skipVersionCheck) throws Exception {
        Map<String, URL> mapOfUrlsToDownload = new HashMap<>();

        // fetch the properties file
        String propertiesURL = this.url + this.appKey + ".properties";

        // With url "base/" and appKey "k", this fetches "base/k.properties".
        URL u = new URL(propertiesURL);
        Properties props = new Properties();
        try (InputStream in = mkUrlConnection(u).getInputStream()) {
            props.load(in);
        } catch (FileNotFoundException e) {
            return mapOfUrlsToDownload;
        }

        Set<Object> keys = props.keySet();
        // Each key is a context and each value is "version:warFile". For example,
        // "app=1.2.3:app-1.2.3.war" splits into the version "1.2.3" and the file "app-1.2.3.war".
        // Values with any other number of colons are logged and skipped.
        for (Object keyOb : keys) {
            String context = keyOb.toString();
            WebContextMetaData contextData = versionManager.getContextData(context);
            String value = props.getProperty(context);
            String[] parts = value.split(":");
            if (parts.length == 2) {
                String warVersion = parts[0];
                String warFileName = parts[1];

                // The war is fetched relative to the same base URL as the properties file.
                final URL warUrl = new URL(this.url + warFileName);

                String currentVersion = contextData.getVersion();

                int compare;
                if (!skipVersionCheck) {
                    // A positive result selects the context for download. With skipVersionCheck,
                    // compare is forced to 1, so every listed context is downloaded.
                    compare = WebappVersionManager.compareVersionsBasedOnBuildNumber(warVersion, currentVersion, false);
                } else {
                    compare = 1;
                }

                if (compare > 0) {
                    mapOfUrlsToDownload.put(context, warUrl);
                }
            } else {
                LOG.info("Unexpected value for update key: {}", keyOb);
            }
        }

        return mapOfUrlsToDownload;
    }

    private void downloadURL(URL url, File targetFile) throws Exception {
        URLConnection urlConnection = mkUrlConnection(url);

        try (FileOutputStream out = new FileOutputStream(targetFile);
                InputStream in = urlConnection.getInputStream()) {
                // The response stream goes to decryptStream along with the target file.
                // Try-with-resources closes both streams even if it throws.
                UpgradeHelperMethods helper = new UpgradeHelperMethods();
                helper.decryptStream(targetFile, in);
                out.flush();
        }
    }

    @SuppressWarnings("resource")
    static URLConnection mkUrlConnection(URL url) throws Exception {
        URLConnection urlConnection = url.openConnection();
        // Only HTTPS connections change: this connection's SSL socket factory uses a
        // ChainedTrustManager built from the bundled truststore path. Plain connections are
        // returned unchanged.
        if (urlConnection instanceof HttpsURLConnection) {
            String truststoreLoc = "com/dalritra/aa/webserver/update/appawareTruststore.jks";
            ChainedTrustManager tm = new ChainedTrustManager(new File(truststoreLoc), "changeit", false, false, "", false);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = {tm};
            sslContext.init(null, trustManagers, null);
            HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        return urlConnection;
    }

    @Override
    public String getUrl() {
        // Returns the normalized URL, which always ends with a slash.
        return this.url;
    }

    @Override
    public String getAppKey() {
        return this.appKey;
    }

}
