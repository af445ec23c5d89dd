/*
 * Lazily creates one shared Sha256Configuration. The first caller's userFile is used, and later
 * calls ignore their argument.
 */
package com.dalritra.aa.webserver.server;

public class Sha256ConfigFactory {
    private static Sha256Configuration CONFIG;
    public static synchronized Sha256Configuration getConfig(String userFile){
            if(CONFIG == null){
                CONFIG = new Sha256Configuration(userFile);
            }
        return CONFIG;
    }
}
