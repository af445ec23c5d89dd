/*
 * Drives the JDK keytool in-process to manage one keystore: it generates an RSA key pair with
 * optional subject alternative names, imports and deletes a CA certificate, and exports a
 * certificate request. Every public operation goes through runCmd, which appends the keystore path
 * built from workDir and keyFile plus storePassword, so those setters must be called before the
 * operations they should affect. The main method shows the intended order: generate the key pair,
 * import the CA certificate, delete it again, export the request, and finally remove the keystore
 * file.
 */
package com.dalritra.aa.webserver.utils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.tools.keytool.Main;

public class KeytoolWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(KeytoolWrapper.class);
    private File workDir = new File(".");
    private String keyFile = "keystore";
    private String storePassword = "changeit";

    public File getWorkDir() {
        return workDir;
    }

    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getStorePassword() {
        return storePassword;
    }

    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword;
    }

    public void exportCertRequest(String alias, String outputFile) {
        runCmd("-certreq", "-alias", alias, "-file", outputFile);
    }

    /**
     * Removes the entry under the fixed alias "ca", the same alias that importCert writes.
     */
    public void deleteCert() {
        String alias = "ca";
        runCmd("-delete", "-alias", alias, "-trustcacerts", "-keypass", storePassword);
    }

    public void deleteCert(String alias) {
        runCmd("-delete", "-alias", alias, "-trustcacerts", "-keypass", storePassword);
    }

    public void importCert(File caFile) {

        String alias = "ca";
        String file = caFile.getAbsolutePath();

        // -noprompt makes keytool accept the certificate without asking on the console, so this
        // can run unattended.
        runCmd("-importcert", "-noprompt", "-alias", alias, "-trustcacerts", "-keypass", storePassword, "-file",
                file);
    }

    public void genKeyPair(String cn, String... san) {

        // keytool -keystore keystore -alias jetty -genkey -keyalg RSA

        String dname = "CN=" + cn;

        // Create the keypair
        String alias = "jetty";

        if (san != null && san.length > 0) {

            // Build the list from the san list
            StringBuilder buf = new StringBuilder();
            boolean first = true;
            for (String s : san) {
                if (!first) {
                    buf.append(",");
                } else {
                    first = false;
                }

                buf.append(s);
            }

            // Creates the key under alias "jetty", valid for 999 days with a 2048-bit RSA key; the
            // key password equals the store password.
            runCmd("-genkey", "-dname", dname, "-keyalg", "RSA", "-alias", alias, "-validity", "999", "-keysize",
                    "2048", "-keypass", storePassword, "-ext", "san=" + buf.toString());
        } else {
            runCmd("-genkey", "-dname", dname, "-keyalg", "RSA", "-alias", alias, "-validity", "999", "-keysize",
                    "2048", "-keypass", storePassword

            );
        }
    }

    private void runCmd(String... args) {

        File keyStoreFile = new File(workDir, keyFile);

        List<String> commandList = new ArrayList<>();
        Collections.addAll(commandList, args);
        // The keystore and store password are added after the caller's arguments, so every command
        // targets workDir/keyFile with storePassword.
        commandList.add("-keystore");
        commandList.add(keyStoreFile.getAbsolutePath());
        commandList.add("-storepass");
        commandList.add(storePassword);

        // -debug is inserted at the front, ahead of the command name; any exception keytool throws
        // is rethrown wrapped in IllegalStateException.
        commandList.add(0, "-debug");


        String[] commandArray = new String[commandList.size()];
        commandArray = commandList.toArray(commandArray);

        try {
            Main.main(commandArray);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static void main(String[] args) {

        String dir = "/tmp";

        KeytoolWrapper wrapper = new KeytoolWrapper();

        wrapper.setWorkDir(new File(dir));

        // The SAN list starts with localhost and gains one ip: entry for each address of every
        // interface that is up, skipping wildcard and multicast addresses.
        List<String> ipSANS = new ArrayList<>();
        ipSANS.add("dns:localhost");


        try {

            String host = InetAddress.getLocalHost().getHostName();


            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface element = networkInterfaces.nextElement();
                if (element.isUp()) {
                    Enumeration<InetAddress> inetAddresses = element.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress addr = inetAddresses.nextElement();
                        if (addr.isAnyLocalAddress() || addr.isMulticastAddress()) {
                            continue;
                        }

                        String ip = addr.getHostAddress();
                        ipSANS.add("ip:" + ip);
                    }


                }
            }

            System.out.println(host);

            String[] sansToUse = new String[ipSANS.size()];
            ipSANS.toArray(sansToUse);

            // Create the keypair
            wrapper.genKeyPair(host, sansToUse);

            // Import the CA cert
            wrapper.importCert(new File("AppAwareCA_cert.pem.crt"));

            // Delete the CA cert just imported
            wrapper.deleteCert();

            // Export the certificate request
            wrapper.exportCertRequest("jetty", "output.req");


        } catch (Throwable t) {
            t.printStackTrace();
            System.err.println(t.getMessage());
        } finally {
            // Always cleanup the key file
            File keyfile = new File(dir, wrapper.getKeyFile());

            if (!keyfile.delete()) {
                LOG.warn("Unable to delete the key file " + keyfile.getName());

                // Atleast make sure it get deleted on exit
                keyfile.deleteOnExit();
            }
        }

    }
}
