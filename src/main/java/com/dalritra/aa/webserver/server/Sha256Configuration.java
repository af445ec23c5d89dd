/*
 * Loads the local users properties file into a static Properties table used for login lookups.
 * While loading, it re-hashes the file if it holds unencoded passwords and warns if it holds MD5
 * entries. The constructor then adds any missing default users with random passwords and writes
 * the table back to the file. Construction never throws on I/O failure; it logs a warning, leaving
 * whatever entries were loaded.
 */
package com.dalritra.aa.webserver.server;

import com.dalritra.aa.webserver.HashPasswordFile;
import com.dalritra.aa.webserver.utils.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sha256Configuration {
    private static final Logger LOG = LoggerFactory.getLogger(Sha256Configuration.class);
    public static final String SECURITY_ADMIN = "security.admin";
    public static final String STORAGE_ADMIN = "storage.admin";
    public static final String STORAGE_MONITOR = "storage.monitor";
    public static final String SUPPORT_ADMIN = "support.admin";
    /**
     * Each default user maps to a comma-separated role list. For example, "storage" gets three
     * roles, and "monitor" gets only storage.monitor.
     */
    public static final Map<String,String> usersToAddMap = new HashMap<>();
    static{
        usersToAddMap.put("storage", STORAGE_ADMIN + "," + SUPPORT_ADMIN + "," + STORAGE_MONITOR);
        usersToAddMap.put("monitor", STORAGE_MONITOR);
        usersToAddMap.put("security", SECURITY_ADMIN + "," + STORAGE_MONITOR);
        usersToAddMap.put("support", SUPPORT_ADMIN + "," + STORAGE_MONITOR);
    }
    private File userFile;
    /**
     * Static, so every instance shares one table. Properties.load merges into existing entries
     * rather than clearing them.
     */
    private static Properties props = new Properties();
    /**
     * The order matters: loading first lets addNewLocalUsers skip users that already exist in the
     * file.
     */
    public Sha256Configuration(String userFile) {
        this.userFile = new File(userFile);
        try {
            loadProps();
            addNewLocalUsers();
        } catch (IOException e) {
            LOG.warn("Error while processing user properties file", e);
        }
    }
    /**
     * Public and callable again. Each call re-reads the file and merges its entries over the
     * current table.
     */
    public void loadProps() throws IOException{
        try(FileInputStream in = new FileInputStream(userFile)){
            props.load(in);

            try {
                // Both checks run on the file before any rewriting, so the MD5 warning reflects
                // the original contents.
                boolean hasUnencoded = HashPasswordFile.hasUnencodedPasswords(userFile);
                boolean hasMd5 = HashPasswordFile.hasMd5Passwords(userFile);
                if (hasUnencoded) {
                    HashPasswordFile.hashPWFile(this.userFile);

                    // This nested call re-reads the rewritten file and checks it again, so the
                    // recursion relies on hashPWFile leaving no unencoded entries.
                    this.loadProps();
                    LOG.info("Security Warning -- The users file {} has been encoded since it previously contained "
                            + "unencoded entries", this.userFile.getAbsolutePath());
                }
                if (hasMd5) {
                    LOG.info("Security Warning -- The users file {} contains entries with less secure MD5 password"
                            + "s encryption.\n\t"
                            + "Refer to the User Guide to see how to re-encode passwords using securepasswds"
                            + " and better secure the file's contents.",
                            this.userFile.getAbsolutePath());
                }
            } catch (Exception e) {
                LOG.warn("Error while checking the users file {}", this.userFile.getAbsolutePath(), e);
            }
        }
        
    }
    public String getProp(String key){
        return props.getProperty(key);
    }
    private void addNewLocalUsers() {
        // Snapshot of the table before defaults are added, used to roll back if saving fails.
        Properties backup = (Properties) props.clone();
        for (String key : usersToAddMap.keySet()) {
            // Existing users keep their entries. Only absent default users get a freshly generated
            // random password with their roles.
            if (!props.containsKey(key)) {
                try {
                    List<String> roles = Arrays.asList(usersToAddMap.get(key).split(","));
                    // The new password itself is not kept or logged; only the salted hash string
                    // built from it is stored.
                    props.put(key, CryptoUtils.buildSaltedSha256String(CryptoUtils.generateRandomPassword(), roles));
                } catch (NoSuchAlgorithmException e) {
                    LOG.warn("Failed to generate random password for {}", key);
                }
            }
        }
        // The file is rewritten even when nothing was added. Properties.store also writes a
        // timestamp comment line, and original comments and ordering are not kept.
        try (FileOutputStream output = new FileOutputStream(userFile)) {
            props.store(output, "");
        } catch (IOException e) {
            LOG.warn("Failed to add new users to user.properties file");
            // On write failure, the in-memory table reverts, so users that could not be saved are
            // not accepted for login.
            props = backup;
        }
    }
}
