/*
 * Creates and checks password entries for a realm properties file, where each value is a password
 * field followed by comma-separated roles. The builders write either an unsalted SHA-256 hex
 * digest or a salted, iterated SHA-256 entry that carries its own salt and iteration count.
 * isValidPass parses those same prefixes back, recomputes the digest of the offered password and
 * compares the bytes, and falls back to plain-text equality when no known prefix is present. The
 * salted builder and the checker share getSaltedHash, so they must stay in step on byte order and
 * on how iterations are counted.
 */
package com.dalritra.aa.webserver.utils;

import devmgr.api.symbolutils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class CryptoUtils {

	private static String VALUE_SEPARATOR = ",";
	private static String SALT_SEPARATOR = ";";

	private static String PREFIX_SHA256 = "SHA256:";
	private static String PREFIX_MD5 = "MD5:";
	private static String PREFIX_SALT = "SALT:";
	private static String PREFIX_ITERATIONS = "ITERATIONS:";

	private static String ALGORITHM_SHA256 = "SHA-256";
	private static String ALGORITHM_MD5 = "MD5";

	/**
	 * Iteration count used only when building new salted entries; checks read the count stored in
	 * each entry, so changing this leaves existing entries verifiable.
	 */
	private static int ITERATIONS = 100000;

	/**
	 * Return true if provided string is a valid password String based on the stored
	 * property value data format.
	 *
	 * @param propValue  the string from jetty realm properties file
	 * @param passwdData the password data
	 * @return true if the password data matches the stored password
	 */
	public static boolean isValidPass(String propValue, Object passwdData) {

		if (propValue != null) {

			// Expect this string to be in the format of
			// - password,<role 1>,<role 2>...
			//
			// The password can be a plain text or another algorithm
			String[] split = propValue.split(VALUE_SEPARATOR);
			// At least two comma-separated parts are required, so a value holding only a password
			// with no role never matches; passwdData must be non-null because its toString() is
			// used in every branch.
			if (split.length > 1) {

				if (split[0].startsWith(PREFIX_MD5) || split[0].startsWith(PREFIX_SHA256)) {

					// Both markers must be present to take the salted path; otherwise a prefixed
					// value is treated as a bare digest.
					if (split[0].contains(PREFIX_SALT) && split[0].contains(PREFIX_ITERATIONS)) {
						// the password string is in the format of
						// - SHA256:<hex string>;SALT:<hex string>;ITERATIONS:<number>

						String[] pwdSplit = split[0].split(SALT_SEPARATOR);
						String pwd = pwdSplit[0].substring(PREFIX_SHA256.length());
						String salt = pwdSplit[1].substring(PREFIX_SALT.length());
						String iterationsString = pwdSplit[2].substring(PREFIX_ITERATIONS.length());
						// Parts are taken by position, so the stored order must be hash, salt,
						// iterations, as buildSaltedSha256String writes them; a non-numeric count
						// throws NumberFormatException out of this method.
						int iterations = Integer.parseInt(iterationsString);

						byte[] hash = ByteUtils.hexStringToByteArray(pwd);

						try {
							// Get the salted hash of the provided password data
							byte[] pwdHash = getSaltedHash(passwdData.toString(),
									ByteUtils.hexStringToByteArray(salt), iterations);

							// Check whether the two are matched
							return Arrays.equals(hash, pwdHash);

						} catch (NoSuchAlgorithmException e) {
							return false;
						}

					} else {
						// the password string is in the format of
						// - SHA256:<hex string>
						// - MD5:<hex string>

						String algorithm = (split[0].startsWith(PREFIX_MD5) ? ALGORITHM_MD5 : ALGORITHM_SHA256);
						// The prefix length sets where the hex digest starts, e.g. "MD5:ab12"
						// gives offset 4 and leaves "ab12".
						int pwdOffset = algorithm.equals(ALGORITHM_MD5) ? PREFIX_MD5.length() : PREFIX_SHA256.length();

						String pwd = split[0].substring(pwdOffset);

						byte[] hash = ByteUtils.hexStringToByteArray(pwd);

						try {

							MessageDigest digest = MessageDigest.getInstance(algorithm);
							byte[] pwdHash = digest.digest(passwdData.toString().getBytes(StandardCharsets.UTF_8));

							// Compare with the provided password data
							return Arrays.equals(hash, pwdHash);
						} catch (NoSuchAlgorithmException e) {
							return false;
						}
					}
				} else {
					// With no known prefix the field is compared as plain text, case-sensitively.
					return passwdData.toString().equals(split[0]);
				}
			}
		}

		return false;
	}

	/**
	 *
	 * @param password the password string
	 * @param roles    A list of roles the user will have.
	 * @return a formatted string for saving to jetty properties file
	 * @throws NoSuchAlgorithmException
	 */
	public static String buildSaltedSha256String(String password, List<String> roles)
			throws NoSuchAlgorithmException {
		// A fresh random salt on each call means the same password yields a different entry each
		// time; the salt is stored in the entry so isValidPass can recompute the hash.
		byte[] salt = generateSalt();

		byte[] hash = getSaltedHash(password, salt);
		StringBuilder buffer = new StringBuilder(PREFIX_SHA256 + ByteUtils.getHexString(hash));
		buffer.append(SALT_SEPARATOR);
		buffer.append(PREFIX_SALT);
		buffer.append(ByteUtils.getHexString(salt));
		buffer.append(SALT_SEPARATOR);
		buffer.append(PREFIX_ITERATIONS);
		buffer.append(Integer.toString(ITERATIONS));
		// With an empty roles list no comma is written, and isValidPass returns false for such a
		// value.
		for (String role : roles) {
			buffer.append(VALUE_SEPARATOR);
			buffer.append(role);
		}

		return buffer.toString();
	}

	private static byte[] getSaltedHash(String password, byte[] salt) throws NoSuchAlgorithmException {
		return getSaltedHash(password, salt, ITERATIONS);
	}

	private static byte[] getSaltedHash(String password, byte[] salt, int iterations)
			throws NoSuchAlgorithmException {
		// Computes SHA-256 of the salt followed by the UTF-8 password once, then rehashes the
		// result iterations times, so iterations = 0 gives a single digest and 100000 gives 100001
		// digests in total.
		MessageDigest sha256 = MessageDigest.getInstance(ALGORITHM_SHA256);
		sha256.reset();

		sha256.update(salt);

		// Hash the salted password, then rehash it for the given number of iterations.
		byte[] hash = sha256.digest(password.getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < iterations; ++i) {
			sha256.reset();
			hash = sha256.digest(hash);
		}
		return hash;
	}

	/**
	 * Build a string for saving to jetty properties file using SHA256 with no
	 * iterations and no salt.
	 *
	 * @param pass  the password
	 * @param roles the roles for the AA user
	 * @return The password and roles so this can be saved to jetty password file
	 * @throws NoSuchAlgorithmException
	 */
	public static String buildSha256String(String pass, List<String> roles) throws NoSuchAlgorithmException {
		MessageDigest sha256 = MessageDigest.getInstance(ALGORITHM_SHA256);
		byte[] bytes = sha256.digest(pass.getBytes(StandardCharsets.UTF_8));
		StringBuilder buffer = new StringBuilder(PREFIX_SHA256 + ByteUtils.getHexString(bytes));
		for (String role : roles) {
			buffer.append(VALUE_SEPARATOR);
			buffer.append(role);
		}

		return buffer.toString();
	}

	private static byte[] generateSalt() {
		Random r = new SecureRandom();
		byte[] salt = new byte[32];
		r.nextBytes(salt);
		return salt;
	}

	public static String generateRandomPassword() {
		Random random = new SecureRandom();
		byte[] buff = new byte[32];
		random.nextBytes(buff);
		return ByteUtils.getHexString(buff);
	}
}
