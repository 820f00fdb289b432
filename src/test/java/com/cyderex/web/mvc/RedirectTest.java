/*
 * Runs two modules in one server, under /shop/example and /shop/partner, and walks a round trip
 * between them. The shop page links to the partner, the partner page shows the question, and its
 * answer link leads back through redirects to the shop's done page with the result. Links are
 * resolved against the page's path as a browser would resolve them, and follow accepts only a 302.
 * Further tests check that both modules refuse a used orig value and that each module answers the
 * licence page exactly once in 21 requests.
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
 * A cross-project module of an enterprise application, across its two modules.
 */
public class RedirectTest {

    private static ModuleServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ModuleServer.startApplication();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Requires the last answer to be a 302, then requests the path and query of its Location.
     */
    private static String follow(Browser browser) throws Exception {
        assertEquals(302, browser.status);
        URL location = new URL(browser.headers.get("Location").get(0));
        return browser.get(location.getFile());
    }

    /* The path and query of the first link of a page that the pattern finds, resolved from the page's path as a browser does. */
    private static String link(String page, String pattern, String pagePath) throws Exception {
        Matcher matcher = Pattern.compile(pattern).matcher(page);
        assertTrue(page, matcher.find());
        String link = matcher.group(1).replace("&amp;", "&").replaceAll(";jsessionid=[^?]*", "");
        // A relative href is resolved against the page's URL; for example, "partnerDone.do?x=1"
        // found on /shop/example/shop.do gives /shop/example/partnerDone.do?x=1.
        return new URL(new URL(server.getUrl() + pagePath), link).getFile();
    }

    private static String href(String page, String id, String pagePath) throws Exception {
        return link(page, "id=\"" + id + "\" href=\"([^\"]*)\"", pagePath);
    }

    /* Goes from shop.do to the partner and back to partnerDone.do; returns the partner's answer link. */
    private static String roundTrip(Browser browser) throws Exception {
        String shop = browser.get("/shop/example/shop.do");
        // The partner link answers a redirect. The test requests its Location by hand, which
        // answers another redirect, and follow takes that one to the partner page.
        browser.get(href(shop, "partner", "/shop/example/shop.do"));
        String toPartner = new URL(browser.headers.get("Location").get(0)).getFile();
        browser.get(toPartner);
        String partner = follow(browser);
        assertTrue(partner, partner.contains("<p id=\"q\">The question: How many?</p>"));
        // The answer link is resolved against the partner address where it was found.
        String answer = href(partner, "answer", toPartner);
        browser.get(answer);
        // The same two-step chain leads back: first the answer link's Location, then one more 302
        // into the shop's done page.
        browser.get(new URL(browser.headers.get("Location").get(0)).getFile());
        String done = follow(browser);
        assertTrue(done, done.contains("<p id=\"answer\">The partner answered: 42</p>"));
        return answer;
    }

    @Test
    public void theCrossProjectModuleGoesToThePartnerAndComesBackWithItsResult() throws Exception {
        Browser browser = new Browser(server.getUrl());
        roundTrip(browser);
        // An orig value that names no redirect is refused with 400.
        browser.get("/shop/partner/wr_redirect.do?orig=NOSUCH");
        assertEquals(400, browser.status);
    }

    @Test
    public void aUsedRedirectIsRefusedInBothModules() throws Exception {
        Browser browser = new Browser(server.getUrl());
        String answer = roundTrip(browser);
        // Keeps only the captured orig value; for example, "/a?x=1&orig=K7&y=2" gives "K7".
        String orig = answer.replaceAll(".*[?&]orig=([^&]*).*", "$1");
        for (String module : new String[] {"example", "partner"}) {
            browser.get("/shop/" + module + "/wr_redirect.do?orig=" + orig);
            assertEquals(module, 400, browser.status);
        }
        // Once both modules refuse the orig value, the answer link itself can still be followed,
        // and a whole new round trip still works.
        browser.get(answer);
        assertEquals("the partner's answer link followed again", 200, browser.status);
        roundTrip(browser);
    }

    @Test
    public void eachModuleAnswersTheLicencePageToOneOfEvery21PagesWhoseContinueOpensThePage() throws Exception {
        String[][] pages = {{"/shop/example/home.do", "<title>Home</title>"},
            {"/shop/partner/partnerPage.do", "<title>Partner</title>"}};
        for (String[] page : pages) {
            Browser browser = new Browser(server.getUrl());
            browser.passesLicencePage = false;
            int licencePages = 0;
            // Across 21 requests for the same page, exactly one must answer with the licence page,
            // and its Continue link must open the page that was asked for.
            for (int i = 0; i < 21; i++) {
                String answer = browser.get(page[0]);
                if (answer.contains(Browser.LICENCE_PAGE)) {
                    licencePages++;
                    String next = browser.get(link(answer, "href=\"([^\"]*)\">Continue</a>", page[0]));
                    assertTrue(next, next.contains(page[1]));
                }
            }
            assertEquals(page[0], 1, licencePages);
        }
    }
}
