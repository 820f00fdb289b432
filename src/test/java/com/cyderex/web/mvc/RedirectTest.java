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
 * J7: a cross-project module of an enterprise application, across its two modules.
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

    private static String follow(Browser browser) throws Exception {
        assertEquals(302, browser.status);
        URL location = new URL(browser.headers.get("Location").get(0));
        return browser.get(location.getFile());
    }

    private static String href(String page, String id) {
        Matcher matcher = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1).replace("&amp;", "&").replaceAll(";jsessionid=[^?]*", "");
    }

    /* Goes from shop.do to the partner and back to partnerDone.do; returns the redirect's orig. */
    private static String roundTrip(Browser browser) throws Exception {
        String shop = browser.get("/shop/example/shop.do");
        browser.get(href(shop, "partner"));
        String toPartner = new URL(browser.headers.get("Location").get(0)).getFile();
        browser.get(toPartner);
        String partner = follow(browser);
        assertTrue(partner, partner.contains("<p id=\"q\">The question: How many?</p>"));
        browser.get(href(partner, "answer"));
        browser.get(new URL(browser.headers.get("Location").get(0)).getFile());
        String done = follow(browser);
        assertTrue(done, done.contains("<p id=\"answer\">The partner answered: 42</p>"));
        return toPartner.substring(toPartner.indexOf("orig=") + 5);
    }

    @Test
    public void theCrossProjectModuleGoesToThePartnerAndComesBackWithItsResult() throws Exception {
        Browser browser = new Browser(server.getUrl());
        roundTrip(browser);
        browser.get("/shop/partner/wr_redirect.do?orig=NOSUCH");
        assertEquals(400, browser.status);
    }

    @Test
    public void aUsedRedirectIsRefusedInBothModules() throws Exception {
        Browser browser = new Browser(server.getUrl());
        String orig = roundTrip(browser);
        for (String module : new String[] {"example", "partner"}) {
            browser.get("/shop/" + module + "/wr_redirect.do?orig=" + orig);
            assertEquals(module, 400, browser.status);
        }
        roundTrip(browser);
    }

    @Test
    public void eachModuleAnswersTheLicencePageToOneOfEvery21Pages() throws Exception {
        for (String page : new String[] {"/shop/example/home.do", "/shop/partner/partnerPage.do"}) {
            Browser browser = new Browser(server.getUrl());
            browser.passesLicencePage = false;
            int licencePages = 0;
            for (int i = 0; i < 21; i++) {
                licencePages += browser.get(page).contains(Browser.LICENCE_PAGE) ? 1 : 0;
            }
            assertEquals(page, 1, licencePages);
        }
    }
}
