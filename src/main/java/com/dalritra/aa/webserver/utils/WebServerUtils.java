/*
 * Offers two static helpers: one locates the JDK's default trust store file under java.home, and
 * one reads a JSON file into an object of a given class with Jackson.
 */
package com.dalritra.aa.webserver.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerUtils {

	private static final Logger LOG = LoggerFactory.getLogger(WebServerUtils.class);
	private static final String JAVA_HOME = "java.home";
	private static final String SECURITY_DIR = "lib/security";
	private static final String CACERTS = "cacerts";
	private static final String JSSE_CACERTS = "jssecacerts";

	/**
	 * Will return <JAVA HOME LOC>/lib/security/cacerts if it exists, otherwise
	 * <JAVA HOME LOC>/lib/security/jssecacerts
	 *
	 * @return the trust store file
	 */
	public static File getCacertsFile() {
		String javaHome = System.getProperty(JAVA_HOME);
		File javaHomeSecurityDir = new File(javaHome, SECURITY_DIR);
		File defaultTrustStoreFile = new File(javaHomeSecurityDir, CACERTS);

		// Falls back to jssecacerts without checking that it exists, so callers may receive a path
		// to a missing file.
		if (!defaultTrustStoreFile.exists()) {
			defaultTrustStoreFile = new File(javaHomeSecurityDir, JSSE_CACERTS);
		}

		return defaultTrustStoreFile;

	}

	/**
	 * Convert a json encoded object to the pojo passed in
	 *
	 * @param jsonFile the file that contains the json
	 * @param convertTo the pojo class to convert to
	 * @return a new pojo with its properties set from the json values in the file, or null if reading fails.
	 */
	@Nullable
	public static <T> T getPojoFromJson(File jsonFile, Class<T> convertTo)  {

		ObjectMapper objectMapper = new ObjectMapper();

		// A missing file, an unreadable stream or JSON that cannot be mapped all end up as
		// IOException, since Jackson's parsing and mapping exceptions extend it; each is logged
		// and null is returned.
		try (FileInputStream fileInputStream = new FileInputStream(jsonFile)) {
			return objectMapper.readValue(fileInputStream, convertTo);
		} catch (IOException ioException) {
			LOG.warn("Unable to convert the json file to a pojo.", ioException);
		}

		return null;
	}

}
