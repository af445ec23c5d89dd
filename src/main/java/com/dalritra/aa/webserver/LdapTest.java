/*
 * Command-line check of one login against an LDAP configuration, optionally alongside a users file
 * served as the "local" domain. main walks the arguments, validates them, sets the javax.net.ssl
 * truststore system properties and prompts for passwords when asked. It then loads LdapConfig for
 * the working directory and builds a DomainLoginService with the LDAP service as default. After
 * one login it prints the principal and three role checks. askForPassword reads through the
 * Console when there is one, otherwise from standard input while a ConsoleEraser thread overprints
 * the echo.
 */
package com.dalritra.aa.webserver;

import com.dalritra.aa.webserver.server.DomainLoginService;
import com.dalritra.aa.webserver.server.LdapConfig;
import com.dalritra.aa.webserver.server.LdapConfigFactory;
import com.dalritra.aa.webserver.server.LdapLoginService;
import com.dalritra.aa.webserver.server.Sha256LoginService;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.UserIdentity;

public class LdapTest {

	public static void main(String[] args) {
		String configFile = null;
		String user = null;
		String pw = null;
		String domainToLoad = null;
		String trustStore = null;
		String trustPw = null;
		String usersFilename = null;
		boolean askUserPw = false;
		boolean askTrustPw = false;
		// Already true by default, so -sha256 only undoes an earlier -md5; the last of the two
		// flags wins.
		boolean useSha256 = true;

		String workingDir = null;

		// Options that take a value advance c once to read it and again at the loop end, e.g. "-u
		// bob -P" reads indexes 0 and 1, then 2. A missing value only prints a message, and the
		// loop ends because c is past the end.
		int c = 0;
		while (c < args.length) {
			String option = args[c];
			switch (option) {
			case "-file":
			case "-f":
				c++;
				if (c < args.length) {
					configFile = args[c];
					System.out.println("Configuration File: '" + configFile + "'");
				} else {
					missingArgument(option);
				}
				break;
			case "-user":
			case "-u":
				c++;
				if (c < args.length) {
					user = args[c];
					System.out.println("User: '" + user + "'");
				} else {
					missingArgument(option);
				}
				break;
			case "-password":
			case "-p":
			case "-pw":
				c++;
				if (c < args.length) {
					pw = args[c];
				} else {
					missingArgument(option);
				}
				break;
			case "-P":
				askUserPw = true;
				break;
			case "-truststore":
			case "-t":
				c++;
				if (c < args.length) {
					trustStore = args[c];
				} else {
					missingArgument(option);
				}
				break;
			case "-trustpassword":
				c++;
				if (c < args.length) {
					trustPw = args[c];
				} else {
					missingArgument(option);
				}
				break;
			case "-T":
				askTrustPw = true;
				break;
			case "-usersfile":
				c++;
				if (c < args.length) {
					usersFilename = args[c];
					System.out.println("Users File: '" + usersFilename + "'");
				} else {
					missingArgument(option);
				}
				break;
			case "-domain":
				c++;
				if (c < args.length) {
					domainToLoad = args[c];
				} else {
					missingArgument(option);
				}
				break;
			case "-wd":
				c++;
				if (c < args.length) {
					workingDir = args[c];
				} else {
					missingArgument(option);
				}
				break;
			case "-sha256":
				useSha256 = true;
				break;
			case "-md5":
				useSha256 = false;
				break;
			default:
				System.err.println("Bad option: " + option);
				// printUsage exits the process, so any unknown option stops the program here.
				printUsage();
				break;
			}
			c++;
		}
		Path configFilePath = null;
		// A config file and user are both required, plus either a password or -P; otherwise
		// printUsage exits, which is why configFilePath is non-null below.
		if (configFile == null || user == null || (pw == null && askUserPw != true)) {
			printUsage();
		} else {
			try {
				configFilePath = Paths.get(configFile).toAbsolutePath();
			} catch (Exception ex) {
				System.err.println("Bad configuration file name -- " + ex.getMessage());
				System.exit(2);
			}
		}
		if (workingDir == null) {
			// By default the working directory is the folder that holds the configuration file.
			workingDir = configFilePath.getParent().toString();
		}
		// The truststore property is set only for an existing file; a missing one ends the run
		// through printUsage.
		if (trustStore != null) {
			File trustFile = new File(trustStore);
			if (trustFile.exists() == true) {
				System.setProperty("javax.net.ssl.trustStore", trustStore);
			} else {
				System.err.println(
						"Error: Truststore file " + trustFile.getAbsolutePath() + " does not appear to exist.");
				printUsage();
			}
		}
		// Prompting happens after parsing, so -P replaces any -password value, and -T likewise
		// replaces -trustpassword.
		if (askUserPw) {
			pw = askForPassword("Enter password for user '" + user + "' :  ");
		}
		if (askTrustPw) {
			trustPw = askForPassword("Enter password for truststore:  ");
		}
		// Set before any LDAP connection is made, so that SSL connections can read the truststore
		// password.
		if (trustPw != null) {
			System.setProperty("javax.net.ssl.trustStorePassword", trustPw);
		}
		// The stream opens the configFile string as given; a relative name resolves against the
		// current directory, the same base as configFilePath.
		try (FileInputStream in = new FileInputStream(configFile);) {
			File workingDirFile = new File(workingDir);
			LdapConfig config = LdapConfigFactory.getConfig(workingDirFile, true);
			config.loadDataFromXmlStream(in, domainToLoad);
			LdapLoginService ldapService = new LdapLoginService(workingDirFile);
			DomainLoginService domainLoginService = new DomainLoginService();
			domainLoginService.addDefaultService(ldapService);
			// A users file that does not exist is skipped without a message, leaving only the LDAP
			// service.
			if (usersFilename != null) {
				File userFile = new File(usersFilename);
				if (userFile.exists()) {
					if (useSha256) {
						Sha256LoginService localService = new Sha256LoginService(userFile.getAbsolutePath());
						domainLoginService.addDomainService(localService, "local");
					} else {
						// Jetty's HashLoginService must be started after setConfig before it can
						// authenticate.
						HashLoginService localService = new HashLoginService();
						localService.setConfig(userFile.getAbsolutePath());
						localService.start();
						domainLoginService.addDomainService(localService, "local");
					}
				}
			}
			// No servlet request exists here, so null is passed for it.
			UserIdentity login = domainLoginService.login(user, pw, null);
			if (login != null) {
				System.out.println("User Logged in");
				if (login.getUserPrincipal() != null) {
					System.out.println("Principal: " + login.getUserPrincipal().getName());
				} else {
					System.out.println("Principal: unknown");
				}
				System.out.println("Role: storage.rw: " + login.isUserInRole("storage.rw", null));
				System.out.println("Role: storage.ro: " + login.isUserInRole("storage.ro", null));
				// The label says admin but the role checked is storage.admin.
				System.out.println("Role: admin: " + login.isUserInRole("storage.admin", null));
			} else {
				System.out.println("User Login Failed for User:" + user);
			}
		} catch (FileNotFoundException e) {
			// This path prints the current directory to help locate a relative config name, and
			// returns without an exit status.
			System.err.println(
					"Config file '" + configFile + "' not found from PWD " + Paths.get("").toAbsolutePath().toString());
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(2);
		}
	}

	/**
	 * System.console() is null when the JVM has no interactive terminal, e.g. with redirected
	 * input; the fallback then reads one UTF-8 line, echoed as typed.
	 */
	static String askForPassword(String prompt) {
		Console console = System.console();
		String password = null;
		if (console != null) {
			char[] entered = console.readPassword(prompt);
			password = String.valueOf(entered);
		} else {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			System.out.print(prompt);
			ConsoleEraser eraser = new ConsoleEraser();
			Thread eraserThread = new Thread(eraser);
			eraserThread.start();
			try {
				password = reader.readLine();
			} catch (IOException e) {
				System.err.println("\nEncountered unexpected error entering password");
				System.exit(2);
			} finally {
				// Interrupting in finally stops the eraser whether the read succeeded or failed.
				eraserThread.interrupt();
			}
		}
		return password;
	}

	/**
	 * Every 100 ms it prints a backspace and an asterisk, overwriting the last echoed character
	 * until interrupted.
	 */
	static class ConsoleEraser implements Runnable {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				System.out.print("\b*");
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					// Thread.sleep clears the interrupt flag when it throws, so the flag is set
					// again to end the loop.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	static void missingArgument(String option) {
		System.err.println("Missing argument for option " + option);
	}

	/**
	 * Ends with System.exit(1), so every call stops the program.
	 */
	static void printUsage() {
		System.err.println("Usage: LdapTest -file <ldap.xml> -user <username>  (-password <password>|-P)\n"
				+ "\t\t[-truststore <filename>]  [-trustpassword <password>|-T] [-usersfile <filename>]\n" + "Where:\n"
				+ "\t-file <filename> -- The LDAP .xml file name.\n"
				+ "\t-user <user Id>  -- The user to login and authenticate.\n"
				+ "\t\t\tThis can be of the form <name>@<domain> or just <name>.\n"
				+ "\t-password <pw>  -- The password to use for the user.\n"
				+ "\t-P              -- Interactively ask for user password.\n"
				+ "\t-truststore <filename>  -- The trust store file name, may be needed for ldaps.\n"
				+ "\t-trustpassword <pw>  -- The password to use for the truststore.\n"
				+ "\t-T              -- Interactively ask for truststore password.\n"
				+ "\t-usersfile <filename> -- A users.properties file, when present will create local domain.\n");
		System.exit(1);
	}
}
