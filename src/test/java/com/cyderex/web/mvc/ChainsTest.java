/*
 * Drives operation chains, a navigational module and jump events through links and redirects of
 * one module server started per class. The follow helper asserts a 302 and fetches the path of its
 * Location, because Browser never follows redirects itself. The href helper pulls a path out of a
 * page's links, so each step goes where the rendered page points. A module page asked for outside
 * the module's context must answer 403 with the expire page.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Operation chains follow result codes, modules return their collector's values, jump
 * events land with their parameters, an expired module context renders the expire page.
 */
public class ChainsTest {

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
     * getFile gives the path and query of the absolute Location, which Browser prefixes with the
     * server URL again.
     */
    private static String follow(Browser browser) throws Exception {
        assertEquals(302, browser.status);
        return browser.get(new URL(browser.headers.get("Location").get(0)).getFile());
    }

    /**
     * Takes the first link that starts with the server URL plus "/" plus prefix, so "wizard" also
     * matches "wizardOut" if that link comes first. It then unescapes &amp; and cuts a ;jsessionid
     * part up to the '?', since Browser sends the session cookie. For example,
     * "/wizard.do;jsessionid=AB?a=1&amp;b=2" becomes "/wizard.do?a=1&b=2".
     */
    private static String href(String page, String prefix) {
        Matcher matcher = Pattern.compile("href=\"" + Pattern.quote(server.getUrl()) + "(/" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1).replace("&amp;", "&").replaceAll(";jsessionid=[^?]*", "");
    }

    /**
     * Opens the calc page, then posts its form with the calc2square target; the answer must be a
     * redirect, which is followed to the result page.
     */
    private static String square(Browser browser, String number) throws Exception {
        browser.get("/calc.do");
        browser.send("POST", "/form_calc.do", "calc2square=squareModule.do&number_locale=" + number + "&button:calc2square=x",
                "Content-Type", "application/x-www-form-urlencoded");
        return follow(browser);
    }

    @Test
    public void theOperationChainComputesEachInputAndFollowsItsResultCode() throws Exception {
        Browser browser = new Browser(server);
        assertTrue(square(browser, "7").contains("<p id=\"square\">Square: 7² = 49</p>"));
        assertTrue(square(browser, "12").contains("<p id=\"square\">Square: 12² = 144</p>"));
        // A negative input must follow the chain's other result code to the error message instead
        // of the square.
        assertTrue(square(browser, "-3").contains("<p id=\"error\">A negative number cannot be squared here: -3</p>"));
    }

    @Test
    public void theNavigationalModuleShowsItsPageAndReturnsItsCollectorValues() throws Exception {
        Browser browser = new Browser(server);
        // The wizard link answers with a redirect into the module. Its wizardOut link then returns
        // to the caller with the collected value blue.
        browser.get(href(browser.get("/calc.do"), "wizard"));
        String wizardPage = follow(browser);
        assertTrue(wizardPage, wizardPage.contains("<h1>Wizard</h1>"));
        browser.get(href(wizardPage, "wizardOut"));
        String done = follow(browser);
        assertTrue(done, done.contains("<p id=\"choice\">The wizard returned: blue</p>"));
    }

    @Test
    public void aJumpEventLandsWithItsParameters() throws Exception {
        Browser browser = new Browser(server);
        String second = browser.get(href(browser.get("/home.do"), "second"));
        browser.get(href(second, "jumpToLanding"));
        String landed = follow(browser);
        assertTrue(landed, landed.contains("<p id=\"msg\">The jump carried: jumped from second</p>"));
    }

    @Test
    public void aPageOfAnExpiredModuleRendersTheExpirePage() throws Exception {
        Browser browser = new Browser(server);
        // A fresh session never entered the wizard module, so asking for its page with mc=wizard
        // counts as expired: 403 and a link back home.
        String page = browser.get("/wizardPage.do?mc=wizard");
        assertEquals(403, browser.status);
        assertTrue(page, page.contains("Your navigation has expired"));
        assertTrue(page, page.contains("href=\"" + server.getUrl() + "/home.do\""));
    }
}
