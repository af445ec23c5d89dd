/*
 * Rewrites a Java properties file of users in place so that any plain-text password becomes a
 * salted SHA-256 string. Each value holds a password, optionally followed by comma-separated
 * roles. main picks the file and hashPWFile does the read, convert and overwrite, with the roles
 * passed into CryptoUtils alongside the password. hasUnencodedPasswords and hasMd5Passwords parse
 * the same value format without writing and stop at the first match. hashPWFile and
 * hasUnencodedPasswords treat the same five prefixes as already encoded.
 */
package com.dalritra.aa.webserver;

import com.dalritra.aa.webserver.utils.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Takes an existing users.properties file with encoded roles. Inspects the user's passwords and if they are not yet
 * hashed, will convert them into a salted SHA-256 hashed string. Passwords that are already encoded are kept as they
 * are.
 */
public class HashPasswordFile {
	/**
	 * These relative names resolve against the process working directory, not the location of the
	 * class or jar.
	 */
	private static String USERS_PROPERTIES = "users.properties";
	private static String DEFAULT_USERS_DIRECTORY = "data/config";
	private static String WORKING_USERS_DIRECTORY = "working";

	public static void main(String[] args) {
		File file;
		// Exactly one argument names the file; zero arguments, or two or more, fall back to the
		// directory lookup.
		if (args.length == 1) {
			file = new File(args[0]);
		} else {
			String usersPropertiesFile = getUsersPropertiesFile();

			file = new File(usersPropertiesFile);
		}
		if (file.exists() == false) {
			System.err.println("File not found " + file.getAbsolutePath());
			System.exit(-1);
		}
		try {
			hashPWFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		System.out.println("DONE");
	}

	static String getUsersPropertiesFile() {
		Path workingLoc = Paths.get("", WORKING_USERS_DIRECTORY);
		Path defaultLoc = Paths.get("", DEFAULT_USERS_DIRECTORY);
		File workingUsers = new File(workingLoc.toFile(), USERS_PROPERTIES);
		File defaultUsers = new File(defaultLoc.toFile(), USERS_PROPERTIES);
		// The working copy wins when it exists; otherwise the default path is returned even if it
		// is missing, and main then reports it as not found.
		return workingUsers.exists() ? workingUsers.getAbsolutePath() : defaultUsers.getAbsolutePath();
	}

	public static void hashPWFile(File file) throws Exception {
		Properties props = new Properties();
		// Converted entries go into a separate Properties that replaces the whole file, so
		// comments and entry order from the original are not kept.
		Properties newProps = new Properties();
		try (FileInputStream inStream = new FileInputStream(file);) {
			props.load(inStream);
		}
		Set<Object> keys = props.keySet();
		for (Object k : keys) {
			String user = k.toString();
			String line = props.getProperty(user);
			String passwd, roles;
			// The split is at the first comma only, e.g. "secret,admin,user" gives passwd "secret"
			// and roles "admin,user"; substring(n) keeps the comma, which the next check strips.
			int n = line.indexOf(',');
			if (n == -1) {
				passwd = line;
				roles = "";
			} else {
				passwd = line.substring(0, n);
				roles = line.substring(n);
				if (roles.startsWith(",")) {
					roles = roles.substring(1);
				}
			}
			// "MD5\\:" in source is the text MD5 followed by a backslash and a colon, so both
			// spellings of the MD5 prefix count as encoded.
			if (passwd.startsWith("MD5\\:") || passwd.startsWith("MD5:") || passwd.startsWith("SHA256:")
					|| passwd.startsWith("OBF:") || passwd.startsWith("CRYPT:")) {
				// Encoded entries are rebuilt unchanged, except that an entry with no roles gains
				// a trailing comma, e.g. "MD5:abc,".
				passwd = passwd + "," + roles;
			} else {
				// With no roles, "".split(",") yields a one-element list holding an empty string,
				// not an empty list.
				List<String> roleList = Arrays.asList(roles.split(","));
				passwd = CryptoUtils.buildSaltedSha256String(passwd, roleList);
			}
			newProps.put(user, passwd);
		}
		// Opening the stream truncates the file; it happens only after every entry converted, so
		// an exception in the loop leaves the file as it was.
		try (FileOutputStream out = new FileOutputStream(file);) {
			newProps.store(out, "");
		}
	}

	/**
	 * Returns true at the first entry whose password part has none of the encoded prefixes; an
	 * empty file yields false.
	 */
	public static boolean hasUnencodedPasswords(File file) throws Exception {
		boolean hasUnencoded = false;
		Properties props = new Properties();
		try (FileInputStream inStream = new FileInputStream(file);) {
			props.load(inStream);
		}
		for (Object k : props.keySet()) {
			String user = k.toString();
			String line = props.getProperty(user);
			String passwd;
			int n = line.indexOf(',');
			if (n == -1) {
				passwd = line;
			} else {
				passwd = line.substring(0, n);
			}
			if (passwd.startsWith("MD5\\:") || passwd.startsWith("MD5:") || passwd.startsWith("SHA256:")
					|| passwd.startsWith("OBF:") || passwd.startsWith("CRYPT:")) {
				// OK
			} else {
				hasUnencoded = true;
				break;
			}
		}
		return hasUnencoded;
	}

	/**
	 * Only the two MD5 spellings count here; SHA256, OBF and CRYPT entries leave the result false.
	 */
	public static boolean hasMd5Passwords(File file) throws Exception {
		boolean hasMd5 = false;
		Properties props = new Properties();
		try (FileInputStream inStream = new FileInputStream(file);) {
			props.load(inStream);
		}
		for (Object k : props.keySet()) {
			String user = k.toString();
			String line = props.getProperty(user);
			String passwd;
			int n = line.indexOf(',');
			if (n == -1) {
				passwd = line;
			} else {
				passwd = line.substring(0, n);
			}
			if (passwd.startsWith("MD5\\:") || passwd.startsWith("MD5:")) {
				hasMd5 = true;
				break;
			}
		}
		return hasMd5;
	}
}
