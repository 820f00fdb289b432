/*
 * Checks login against one shared module server. A protected page answers with the login form and
 * 403, and a correct login redirects back to it. Sign-out returns home, a remembered-credentials
 * cookie logs in a fresh browser, and an SM_USER header logs in a registered user. Each test
 * registers its own user through DataServicesTest.register, so no test depends on another's
 * account.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Protected pages, login and logout, remembered credentials, single sign-on.
 */
public class LoginTest {

    private static ModuleServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ModuleServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Posts the login form as URL-encoded fields and adds rememberCredentials=true only when
     * remember is set. The name and password go in unencoded, so they must not contain & or =.
     */
    private static String login(Browser browser, String name, String password, boolean remember) throws Exception {
        return browser.send("POST", "/login.do", "userName=" + name + "&password=" + password + "&lastURL=members.do"
                + (remember ? "&rememberCredentials=true" : ""), "Content-Type", "application/x-www-form-urlencoded");
    }

    @Test
    public void theProtectedPageAsksForLoginAndComesBackAfterIt() throws Exception {
        String name = DataServicesTest.register(new Browser(server), "pw");
        Browser browser = new Browser(server);
        // Without a login, the body is the login form and the status is 403, not a redirect.
        assertTrue(browser.get("/members.do").contains("<h1>Login</h1>"));
        assertEquals(403, browser.status);
        assertTrue(login(browser, name, "wrong", false).contains("<p id=\"error\">Wrong user name or password</p>"));
        login(browser, name, "pw", false);
        assertEquals(302, browser.status);
        // The Location header is an absolute URL, so only its path and query are handed back to
        // the browser.
        String members = browser.get(new URL(browser.headers.get("Location").get(0)).getFile());
        assertTrue(members, members.contains("<h1>Members</h1>"));

        browser.get("/signOut.do");
        assertEquals("/home.do", new URL(browser.headers.get("Location").get(0)).getFile());
        assertTrue(browser.get("/members.do").contains("<h1>Login</h1>"));
    }

    @Test
    public void rememberedCredentialsLogANewSessionIn() throws Exception {
        String name = DataServicesTest.register(new Browser(server), "pw");
        Browser browser = new Browser(server);
        browser.get("/members.do");
        login(browser, name, "pw", true);
        String cookie = null;
        // Several Set-Cookie headers may come back; only the wrCredentials one is kept, cut down
        // to name=value at the first semicolon.
        for (String header : browser.headers.get("Set-Cookie")) {
            if (header.startsWith("wrCredentials=")) {
                cookie = header.split(";")[0];
            }
        }
        assertTrue(String.valueOf(browser.headers.get("Set-Cookie")), cookie != null);
        // A new Browser is used, so the login rests on the cookie passed here.
        String page = new Browser(server).get("/members.do", "Cookie", cookie);
        assertTrue(page, page.contains("<h1>Members</h1>"));
    }

    @Test
    public void theSiteMinderHeaderLogsTheUserIn() throws Exception {
        String name = DataServicesTest.register(new Browser(server), "pw");
        // A name that was never registered in the header gets the login page.
        assertTrue(new Browser(server).get("/members.do", "SM_USER", name).contains("<h1>Members</h1>"));
        assertTrue(new Browser(server).get("/members.do", "SM_USER", "nobody").contains("<h1>Login</h1>"));
    }
}
