package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J3, J18, J19: pages render their messages and signed links; errors render the error page.
 */
public class PagesTest {

    private static ModuleServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ModuleServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String linkToSecond(String page) {
        Matcher matcher = Pattern.compile("href=\"(second\\.do[^\"]*)\"").matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1).replace("&amp;", "&").replaceAll(";jsessionid=[^?]*", "");
    }

    @Test
    public void theHomeLinkCarriesItsSignedParameterToTheSecondPage() throws Exception {
        Browser browser = new Browser(server);
        String home = browser.get("/home.do");
        assertEquals(200, browser.status);
        assertTrue(home, home.contains("Welcome to the CydeRex example"));
        String link = linkToSecond(home);
        assertTrue(link, link.contains("CRC="));
        String second = browser.get("/" + link);
        assertEquals(200, browser.status);
        assertTrue(second, second.contains("The link carried: Hello from home"));
    }

    @Test
    public void aTamperedSignatureIsRefusedWithTheErrorPage() throws Exception {
        Browser browser = new Browser(server);
        String link = linkToSecond(browser.get("/home.do"));
        String page = browser.get("/" + link.replace("Hello", "Hi"));
        assertEquals(400, browser.status);
        assertTrue(page, page.contains("An error occurred"));
        assertTrue(page, page.contains("the signature parameter (CRC) is wrong"));
    }

    @Test
    public void messagesFollowTheRequestLocale() throws Exception {
        String page = new Browser(server).get("/home.do", "Accept-Language", "it-IT,it;q=0.9");
        assertTrue(page, page.contains("Benvenuti nell'esempio CydeRex"));
    }

    @Test
    public void anAjaxRequestIsAnsweredThroughTheAjaxResponse() throws Exception {
        Browser browser = new Browser(server);
        String answer = browser.get("/home.do?ajax=true");
        assertEquals(200, browser.status);
        assertTrue(answer, answer.contains("<response window=\"home\" location=\"/home.do\""));
    }
}
