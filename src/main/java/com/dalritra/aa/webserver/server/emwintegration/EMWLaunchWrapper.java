/*
 * Starts an embedded web server from bundled templates and can then add or remove storage arrays
 * in the running device-manager webapp. launchWeb copies a server config template to the current
 * directory and loads it. It puts the data and working directories under an optional base
 * directory, initialises the server, and writes the array list, user password file and ASUP config
 * from templates before starting the server. addDevice and removeDevice reach the device manager
 * by reflection through the /devmgr webapp's class loader, so they work only after launchWeb has
 * stored the server. main runs the launch for a single array given on the command line.
 */
package com.dalritra.aa.webserver.server.emwintegration;

import com.dalritra.aa.webserver.HashPasswordFile;
import com.dalritra.aa.webserver.server.WSConfig;
import com.dalritra.aa.webserver.server.WebServer;
import com.dalritra.aa.webserver.server.WebServerMessageBrokerClient;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMWLaunchWrapper {
    private final Logger LOG = LoggerFactory.getLogger(EMWLaunchWrapper.class);

    private static final String USER_PROPS_TEMPLATE = "user.properties.template";
    private static final String TIMESTAMP_REGEX = "@@<TIMESTAMP>";
    private static final String ARRAYS_REGEX = "@@<ARRAY_DATA>";
    private static final String CONFIG_PROXY_TEMPLATE = "wsconfig.xml.template";
    private static final String ARRAY_DATA_TEMPLATE = "arraydata.xml.template";
    private static final String ASUP_CONFIG_TEMPLATE = "ASUPConfig.xml.template";
    private static final String WS_CONFIG = "./wsconfig.xml";
    private static final String USER_PROPERTIES = "users.properties";
    private static final String ARRAY_DATA = "arraydata.xml";
    private static final String ASUP_CONFIG = "ASUPConfig.xml";


    private String userPropertiesFile, arrayDataFile, asupConfigFile;
    private WebServer webServer;

    /**
     * Reflection handles filled in by resolveMethods and reused by addDevice and removeDevice;
     * they stay null until the first of those calls.
     */
    private Class deviceManagerFactory;
    private Class storageSystemCreateReq;
    private Method getFactoryMethod;
    private Object deviceManagerFactoryObj;
    private Method getDevManagerMethod;
    private Method addDeviceMethod;
    private Object deviceManagerObj;
    private Constructor storageSystemCreateReqCtor;
    private Method removeDeviceMethod;
    private String baseDir;

    public EMWLaunchWrapper() {
        this("");
    }

    public EMWLaunchWrapper(String base) {
        // Normalises to a trailing slash or an empty string, so "/opt/x" yields paths like
        // /opt/x/data/config/users.properties and no base yields the relative
        // data/config/users.properties.
        baseDir = base != null && !base.isEmpty() ? base + '/' : "";
        userPropertiesFile = Paths.get(baseDir, "data/config", "users.properties").toString();
        arrayDataFile = Paths.get(baseDir, "working", "arraydata.xml").toString();
        asupConfigFile = Paths.get(baseDir, "working", "ASUPConfig.xml").toString();
        File userPropertiesDir = new File(userPropertiesFile).getParentFile();
        File arrayDataDir = new File(arrayDataFile).getParentFile();
        File asupConfigDir = new File(asupConfigFile).getParentFile();
        // Non-short-circuit '|' so that every directory creation is attempted
        if (!(userPropertiesDir.mkdirs() || userPropertiesDir.isDirectory())
                | !(arrayDataDir.mkdirs() || arrayDataDir.isDirectory())
                | !(asupConfigDir.mkdirs() || asupConfigDir.isDirectory())) {
            LOG.warn("One or more of the necessary parent directories may not have been created");
        }
    }

    @SuppressFBWarnings(
            value = "BAD_CHECK_OF_WAIT_COND",
            justification = "07/24/18:Intentional:jdoe")
    public static void main(String[] args) {
        // Local lock object used only to park the main thread; no other code can reach it to
        // notify.
        Object monitor = new Object();
        // Exactly five arguments are required; otherwise usage goes to standard error and the
        // process exits with status -1.
        if (args.length != 5) {
            printHelp();
            System.exit(-1);
        }
        String pw = args[0];
        String name = args[1];
        String wwn = args[2];
        String ip1 = args[3];
        String ip2 = args[4];

        EMWLaunchWrapper wrapper = new EMWLaunchWrapper();
        List<ConfiguredArray> list = new ArrayList<ConfiguredArray>();
        ConfiguredArray array = new ConfiguredArray();
        array.setArrayWWN(wwn);
        array.setArrayName(name);
        array.setCtlAIP(ip1);
        array.setCtlBIP(ip2);
        list.add(array);

        System.out.println("Starting web server....");
        try {
            wrapper.launchWeb(pw, list);
            // Blocks main after a successful launch so the process stays up while the server runs.
            synchronized (monitor) {
                monitor.wait();
            }
        } catch (Exception e) {
            // For launcher failures, prints the extended message and the wrapped cause instead of
            // this exception's own stack trace.
            if (e instanceof EMWLaunchException) {
                EMWLaunchException ex = (EMWLaunchException) e;
                System.out.println(ex.getExtendedMessage());
                ex.getSource().printStackTrace();
            } else {
                e.printStackTrace();
            }
            System.exit(-1);
        }
    }

    private static void printHelp() {
        String args[] = {"Cmd Line args: <server-password> <array-name> <array-wwn> <array-ip-1> <array-ip-2>",
                "\tConfigures a single array against the server, with the specified password for login"};
        for (String p : args) {
            System.err.println(p);
        }
    }

    public boolean launchWeb(String password, List<ConfiguredArray> devices) throws EMWLaunchException {
        // Sets the system properties before the config is loaded and the server initialised, so
        // code reading them during startup sees these values.
        setSystemProps();
        try {
            System.setSecurityManager(null); // ensure security manager not applied
            // Copies the template to ./wsconfig.xml, relative to the process's current directory
            // rather than baseDir, and then reads it back from there.
            copyWsConfig();
            File f = new File(WS_CONFIG);
            LOG.info("Using config file: {}", f.getAbsolutePath());
            if (!f.exists()) {
                throw new Exception("Config file does not exist: " + f.getName());
            }
            WSConfig config = new WSConfig();
            try (FileInputStream in = new FileInputStream(f)) {
                config.loadDataFromXmlStream(in);
            } catch (Exception e) {
                throw new EMWLaunchException(e, "Failed to read data from wsconfig.xml");
            }
            // Plain string concatenation relies on baseDir ending in '/', which the constructor
            // guarantees.
            if (baseDir.length() > 0) {
                config.setDataDirectory(baseDir + config.getDataDirectory());
                config.setWorkingDir(baseDir + config.getWorkingDir());
            }
            // Initialises the server before the configuration files are written and starts it only
            // afterwards, so those files are in place at start.
            WebServer.init(config);
            setupConfiguration(devices, password);
            LOG.info("EMWLaunchWrapper: Starting web server");
            webServer = WebServer.getInstance();
            webServer.start();
            LOG.info("EMWLaunchWrapper: Web Server Started");
            return true;
        } catch (Exception t) {   //TODO: Catch the correct exceptions
            if (t instanceof EMWLaunchException) {
                throw (EMWLaunchException) t;
            }
            // else
            throw new EMWLaunchException(t, "");
        }
    }

    /**
     * Shuts Down Web Server
     */
    public void stopServer() {
        //stop jetty.
        webServer.shutdown();
    }

    /**
     * Short-cut method to trigger a reload of the SSL Context.
     */
    public void reloadSSLContext() {
        // Does not reload anything itself; it posts an "sslreload" text message with an empty body
        // through the shared broker client.
        WebServerMessageBrokerClient brokerClient = WebServerMessageBrokerClient.getInstance();
        // Send a message to reload SSL.
        brokerClient.sendTextMessage("sslreload", "", 0L);
    }

    public boolean addDevice(ConfiguredArray array) throws EMWLaunchException {
        try {
            // Passes on only non-empty controller addresses, so an array with one address
            // configured yields a one-element list.
            List<String> ips = new ArrayList<String>();
            if (array.getCtlAIP() != null && !array.getCtlAIP().equalsIgnoreCase("")) {
                ips.add(array.getCtlAIP());
            }
            if (array.getCtlBIP() != null && !array.getCtlBIP().equalsIgnoreCase("")) {
                ips.add(array.getCtlBIP());
            }
            // Resolves the reflective handles on first use, which needs the /devmgr webapp to be
            // deployed in the started server.
            resolveMethods();
            // Calls the (List, String, String) constructor with the address list, an empty string
            // and the WWN, then also sets the request's public id field to the WWN.
            Object createReq = storageSystemCreateReqCtor.newInstance(ips, "", array.getArrayWWN());
            Field field = createReq.getClass().getField("id");
            field.set(createReq, array.getArrayWWN());
            addDeviceMethod.invoke(deviceManagerObj, createReq);
        } catch (Exception e) {
            // Lookup errors, a missing /devmgr context and failures inside addStorageSystem all
            // end up here; true is returned only when the call completed.
            throw new EMWLaunchException(e, "Unable to add new storage system to web services");
        }
        return true;
    }

    public boolean removeDevice(String arrayId) throws EMWLaunchException {
        try {
            resolveMethods();
            // Upper-cases the id to match the upper-case WWN that setArrayWWN stores and addDevice
            // uses as the request id.
            removeDeviceMethod.invoke(deviceManagerObj, arrayId.toUpperCase());
        } catch (Exception e) {
            throw new EMWLaunchException(e, "Unable to remove storage device: " + arrayId.toUpperCase());
        }
        return true;
    }

    /**
     * Runs after WebServer.init and before start; each step overwrites its target file, and the
     * first failure stops the remaining steps.
     */
    void setupConfiguration(List<ConfiguredArray> devices, String password) throws Exception {
        updateArrayData(devices);
        setPassword(password);
        setASUPConfig();
    }

    private void setASUPConfig() throws EMWLaunchException {
        // Looks up the resource relative to this class's package; a missing template gives a null
        // stream, and the failed copy is reported as EMWLaunchException.
        try (InputStream is = getClass().getResourceAsStream(ASUP_CONFIG_TEMPLATE)) {
            Files.copy(is, new File(asupConfigFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new EMWLaunchException(e, "Failed to copy " + ASUP_CONFIG + " to: " + asupConfigFile);
        }
    }

    void setPassword(String password) throws EMWLaunchException {
        try {
            Properties userProps = new Properties();
            try (InputStream is = getClass().getResourceAsStream(USER_PROPS_TEMPLATE)) {
                userProps.load(is);
            }
            // The "rw" entry holds the password followed by the storage.admin role, for example
            // "abc,storage.admin".
            userProps.setProperty("rw", password + ",storage.admin");
            File f = new File(userPropertiesFile);
            // Writes the plain properties first, then hands the same file to
            // HashPasswordFile.hashPWFile.
            try (FileOutputStream fos = new FileOutputStream(f.getCanonicalPath())) {
                userProps.store(fos, "");
            }
            HashPasswordFile.hashPWFile(f);
        } catch (Exception e) {
            throw new EMWLaunchException(e, "Failed to write new user.properties file with session password");
        }
    }

    void updateArrayData(List<ConfiguredArray> devices) throws EMWLaunchException {
        try {
            try (InputStream is = getClass().getResourceAsStream(ARRAY_DATA_TEMPLATE)) {
                StringBuffer sb = new StringBuffer();
                int b;
                // Reads one byte at a time and casts each to char, so the template is treated as
                // single-byte text.
                while ((b = is.read()) > 0) {
                    sb.append((char) b);
                }
                String deviceXML = constructDeviceDescription(devices);
                String source = sb.toString();
                // Replaces every occurrence of each marker: the timestamp marker with the current
                // epoch milliseconds, and the array marker with the generated XML.
                // quoteReplacement keeps any '$' or backslash in array values literal.
                source = source.replaceAll(TIMESTAMP_REGEX, Long.toString(new Date().getTime()));
                source = source.replaceAll(ARRAYS_REGEX, Matcher.quoteReplacement(deviceXML));

                File f = new File(arrayDataFile);
                try (FileOutputStream fos = new FileOutputStream(f.getCanonicalPath())) {
                    // Writes the result as UTF-8 to the working path under baseDir.
                    fos.write(source.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new EMWLaunchException(e, "Unable to write new " + ARRAY_DATA + " error");
        }
    }

    String constructDeviceDescription(List<ConfiguredArray> devices) {
        StringBuffer sb = new StringBuffer();
        String now = Long.toString(new Date().getTime());
        String arrayLine = "<array id=\"%s\" timestamp=\"%s\">%n";
        String urlLine = "<url>%s</url>%n";
        String wwnLine = "<arraywwn>%s</arraywwn>%n";
        String arrayNameLine = "<arrayname>%s</arrayname>%n";
        String passwordLine = "<password encrypted=\"2\">ENCRYPTED_PASSWORD_PLACEHOLDER</password>%n</array>%n";
        for (ConfiguredArray array : devices) {
            if (array.getArrayWWN() != null && !array.getArrayWWN().equalsIgnoreCase("")) {
                sb.append(String.format(arrayLine, array.getArrayWWN(), now));
                sb.append(String.format(wwnLine, array.getArrayWWN()));
            }
            if (array.getCtlAIP() != null && !array.getCtlAIP().equalsIgnoreCase("")) {
                sb.append(String.format(urlLine, array.getCtlAIP()));
            }
            if (array.getCtlBIP() != null && !array.getCtlBIP().equalsIgnoreCase("")) {
                sb.append(String.format(urlLine, array.getCtlBIP()));
            }
            if (array.getArrayName() != null && !array.getArrayName().equalsIgnoreCase("")) {
                sb.append(String.format(arrayNameLine, array.getArrayName()));
            }
            // Formatting with no arguments only turns each %n into the platform line separator.
            sb.append(String.format(passwordLine));
        }
        return sb.toString();
    }

    void copyWsConfig() throws EMWLaunchException {
        try (InputStream is = getClass().getResourceAsStream(CONFIG_PROXY_TEMPLATE)) {
            // Overwrites any existing ./wsconfig.xml, so edits to that file do not survive a
            // launch.
            Files.copy(is, new File(WS_CONFIG).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new EMWLaunchException(e, "Failed to copy wsconfig.xml to: " + WS_CONFIG);
        }
    }

    private void setSystemProps() {
        System.setProperty("quiesce.mel.manager", "true");
        System.setProperty("h2.port", "49494");
    }

    /**
     * Delegates to the server, so webServer is null unless launchWeb has run.
     */
    private WebAppContext getContext(String path) {
        return webServer.findWebApp(path);
    }

    /**
     * Resolves the device manager once and caches the result. A non-null removeDeviceMethod, the
     * last one resolved, marks that resolution has already run. The classes load through the /devmgr webapp's class
     * loader. webServer must be set, so launchWeb has to run first.
     */
    private void resolveMethods() throws Exception {
        if (removeDeviceMethod != null) {// Resolve Methods already done once.
            return;
        }
        WebAppContext context = getContext("/devmgr");
        if (context == null) {
            throw new Exception("Unable to retrieve WebAppContext for '/devmgr'");
        }

        ClassLoader loader = context.getClassLoader();
        deviceManagerFactory = loader.loadClass("com.ni.eseries.aa.devicemgt.devicemgt.DeviceManagerFactory");
        storageSystemCreateReq = loader.loadClass("com.ni.eseries.aa.devicemgt.model.StorageSystemCreateRequest");
        getFactoryMethod = deviceManagerFactory.getMethod("getInstance");
        // getInstance is static, so invoke ignores the class object passed as its target.
        deviceManagerFactoryObj = getFactoryMethod.invoke(deviceManagerFactory);
        getDevManagerMethod = deviceManagerFactory.getMethod("getDeviceManager");
        deviceManagerObj = getDevManagerMethod.invoke(deviceManagerFactoryObj);
        // getDeclaredMethod finds addStorageSystem only if it is declared on the manager's runtime
        // class itself. getMethod, used for removeStorageDevice, also finds public inherited
        // methods.
        addDeviceMethod = deviceManagerObj.getClass().getDeclaredMethod("addStorageSystem", storageSystemCreateReq);
        storageSystemCreateReqCtor = storageSystemCreateReq.getConstructor(List.class, String.class, String.class);
        removeDeviceMethod = deviceManagerObj.getClass().getMethod("removeStorageDevice", String.class);
    }
}
