/*
 * Renders pages of the example module on one shared server and checks what they contain. The
 * checks cover messages in the request's or the session's language, path-style links, and a script
 * file with a late-bound click handler. They also cover AJAX answers wrapped in XML, and the error
 * page for a bad signature, an unknown page or a controller path requested directly. The link
 * helper pulls links out of the HTML so that a test can follow them the way a user would.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages render their messages and signed links; errors render the error page.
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

    private static String link(String page, String id) {
        Matcher matcher = Pattern.compile("id=\"" + id + "\" href=\"" + Pattern.quote(server.getUrl()) + "(/[^\"]*)\"").matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1).replace("&amp;", "&").replaceAll(";jsessionid=[^?]*", "");
    }

    @Test
    public void theHomeLinkCarriesItsParameterToTheSecondPage() throws Exception {
        Browser browser = new Browser(server);
        String home = browser.get("/home.do");
        assertEquals(200, browser.status);
        assertTrue(home, home.contains("Welcome to the CydeRex example"));
        String link = link(home, "toSecond");
        // The link's parameter becomes a path segment, with the spaces encoded as %20.
        assertEquals("/second/Hello%20from%20home", link);
        String second = browser.get(link);
        assertEquals(200, browser.status);
        assertTrue(second, second.contains("The link carried: Hello from home"));
    }

    @Test
    public void theSecondPageLoadsItsScriptFileAndBindsItsHandlerLate() throws Exception {
        Browser browser = new Browser(server);
        String second = browser.get(link(browser.get("/home.do"), "toSecond"));
        assertTrue(second, second.contains("<script src=\"" + server.getUrl() + "/js/example.js\"></script>"));
        // (?s) lets .* span lines, and \1 requires the script to bind onclick to the same
        // generated id as the button; the script has to come after the button.
        assertTrue(second, second.matches("(?s).*<button id=\"(\\w+)\" type=\"button\">Show the greeting</button>.*"
                + "<script>.*_byId\\(\"\\1\"\\)\\.onclick = function\\(event\\) \\{ showGreeting\\(\\)\\};</script>.*"));
        assertTrue(browser.get("/js/example.js").contains("function showGreeting()"));
    }

    @Test
    public void aTamperedSignatureIsRefusedWithTheErrorPage() throws Exception {
        Browser browser = new Browser(server);
        String link = link(browser.get("/home.do"), "italian");
        // Switching the language value from it to en keeps the signature of the old value, so the
        // answer must be 400 with the error page.
        String page = browser.get(link.replace("=it&", "=en&"));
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
        // With ajax=true the answer is an XML response element naming the window and the page
        // location, not the HTML page.
        String answer = browser.get("/home.do?ajax=true");
        assertEquals(200, browser.status);
        assertTrue(answer, answer.contains("<response window=\"home\" location=\"" + server.getUrl() + "/home\""));
    }

    @Test
    public void ajaxErrorsAndExpiredContextsAreAnsweredWithTheirPages() throws Exception {
        Browser browser = new Browser(server);
        String error = browser.get("/nothing.do?ajax=true");
        assertEquals(200, browser.status);
        // Errors under AJAX still answer 200, with the error page's HTML escaped inside the XML
        // body.
        assertEquals("text/xml;charset=utf-8", browser.headers.get("Content-Type").get(0));
        assertTrue(error, error.contains("&lt;h1&gt;An error occurred&lt;/h1&gt;"));
        // Asking for wizardPage with mc=wizard in a session that never started it answers with the
        // expired-navigation page.
        String expired = browser.get("/wizardPage.do?mc=wizard&ajax=true");
        assertEquals(200, browser.status);
        assertTrue(expired, expired.contains("&lt;h1&gt;Your navigation has expired&lt;/h1&gt;"));
    }

    @Test
    public void aControllerPathRequestedWithoutNavigationRendersTheErrorPage() throws Exception {
        Browser browser = new Browser(server);
        // A controller path requested directly fails with 500 and the HTML error page.
        String page = browser.get("/squareModule.opchain.do");
        assertEquals(500, browser.status);
        assertTrue(page, page.contains("<h1>An error occurred</h1>"));
    }

    @Test
    public void theSessionLanguageChosenByItsLinkHoldsForTheSession() throws Exception {
        Browser browser = new Browser(server);
        // Accept-Language stays en on every request, so Italian text can only come from the choice
        // the italian link stored in the session. That choice holds on a plain home.do request
        // until the english link switches it back.
        String italian = browser.get(link(browser.get("/home.do", "Accept-Language", "en"), "italian"), "Accept-Language", "en");
        assertTrue(italian, italian.contains("Benvenuti nell'esempio CydeRex"));
        String second = browser.get(link(italian, "toSecond"), "Accept-Language", "en");
        assertTrue(second, second.contains("<h1>Seconda pagina</h1>"));
        String home = browser.get("/home.do", "Accept-Language", "en");
        assertTrue(home, home.contains("Benvenuti nell'esempio CydeRex"));
        String english = browser.get(link(home, "english"), "Accept-Language", "en");
        assertTrue(english, english.contains("Welcome to the CydeRex example"));
    }
}
