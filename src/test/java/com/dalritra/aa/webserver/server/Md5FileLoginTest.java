/*
 * Starts a server with userauth md5File over a users file in Jetty hash format, and checks basic
 * auth on a webapp that needs storage.admin: the right password gives 200 and a wrong one 401.
 */
package com.dalritra.aa.webserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalritra.aa.webserver.TestSupport;

import java.io.File;
import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * userauth md5File: a Jetty hash users file.
 */
class Md5FileLoginTest {

    @Test
    void md5UsersFileLogsIn() throws Exception {
        File base = TestSupport.newDir("md5");
        // web.xml protects the app with the storage.admin role that carol is given.
        TestSupport.webapp(new File(base, "data/webapps/app1"), "WEB-INF/web.xml",
                TestSupport.protectedWebXml("storage.admin"), "index.html", "hello");
        // MD5 of "password"
        TestSupport.webapp(new File(base, "working"), "users.properties",
                "carol: MD5:5f4dcc3b5aa765d61d8327deb882cf99,storage.admin\n");
        WSConfig config = TestSupport.config(base, "<userauth>md5File</userauth>");
        TestSupport.start(config);
        HttpClient http = TestSupport.client();
        String url = "http://localhost:" + config.getPort() + "/app1/index.html";

        assertEquals(200, TestSupport.get(http, url, "Authorization", TestSupport.basicAuth("carol", "password"))
                .statusCode());
        assertEquals(401, TestSupport.get(http, url, "Authorization", TestSupport.basicAuth("carol", "wrong"))
                .statusCode());
    }
}
