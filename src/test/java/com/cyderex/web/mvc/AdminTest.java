/*
 * Tests the admin console at /admin.do and the message bundle it keeps in the database. A
 * cookie-keeping Browser holds one console session per test. The post helper posts a form and
 * reads the console again after each redirect. The tests log in and check the console sections,
 * then sync missing module rows and message keys. One test edits the WR_BUNDLE table over JDBC and
 * checks that pages show the stored text. The server is started once for the whole class, so tests
 * that change its descriptor or the bundle table put them back in finally blocks.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;

import org.dom4j.Element;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.MessageSource;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * The admin console and its sections, and the database message bundle.
 */
public class AdminTest {

    /**
     * Shared by every test in the class. A change one test makes to the descriptor or to the
     * bundle rows is seen by the tests after it unless it is undone.
     */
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
     * Browser.send does not follow redirects, so an action answered with 302 is followed here by a
     * GET of the console. Any other status yields an empty string, so a test that needs the direct
     * answer, such as a refused login, calls send itself.
     */
    private static String post(Browser browser, String body) throws Exception {
        browser.send("POST", "/admin.do", body, "Content-Type", "application/x-www-form-urlencoded");
        return browser.status == 302 ? browser.get("/admin.do") : "";
    }

    /**
     * A new Browser has no cookies and so no session, which is why the console must show its login
     * heading.
     */
    private static Browser atLoginPage() throws Exception {
        Browser browser = new Browser(server);
        assertTrue(browser.get("/admin.do").contains("<h1>Administration login</h1>"));
        return browser;
    }

    @Test
    public void theConfiguredCredentialsOpenTheConsoleAndLogoutClosesIt() throws Exception {
        Browser browser = atLoginPage();
        // The refusal message is expected in the direct answer, not behind a redirect; post would
        // have returned an empty string for it.
        String refused = browser.send("POST", "/admin.do", "userName=admin&password=wrong&button:login=x",
                "Content-Type", "application/x-www-form-urlencoded");
        assertTrue(refused, refused.contains("Login failed, wrong username or password."));
        String general = post(browser, "userName=admin&password=admin-2026&button:login=x");
        assertTrue(general, general.contains("<td id=\"port\">" + server.getUrl().replaceAll(".*:", "") + "</td>"));
        // matches needs the whole page to fit, and (?s) lets .* run across line breaks; the users
        // cell must hold one or more digits.
        assertTrue(general, general.matches("(?s).*<td id=\"users\">\\d+</td>.*"));
        assertTrue(general, general.contains("<td id=\"pages\">"));
        // Logout is sent directly because its login page is expected in the answer itself. The GET
        // after it shows the session no longer opens the console.
        String login = browser.send("POST", "/admin.do", "button:logout=x", "Content-Type", "application/x-www-form-urlencoded");
        assertTrue(login, login.contains("<h1>Administration login</h1>"));
        assertTrue(browser.get("/admin.do").contains("<h1>Administration login</h1>"));
    }

    @Test
    public void withoutConfiguredCredentialsEmptyFieldsKeepTheConsoleClosed() throws Exception {
        // Removes both credential attributes from the AdminArea element of the live model
        // descriptor; in dom4j, addAttribute with a null value removes the attribute.
        Element adminArea = WebConstants.RTX_KEY.get(server.getServletContext()).getModelService().getDescriptor()
                .element("AdminArea");
        adminArea.addAttribute("username", null).addAttribute("password", null);
        try {
            Browser browser = atLoginPage();
            // Empty fields must not match the missing credentials. Both the direct answer and a
            // later GET must still show the login page.
            String page = browser.send("POST", "/admin.do", "userName=&password=&button:login=x",
                    "Content-Type", "application/x-www-form-urlencoded");
            assertTrue(page, page.contains("<h1>Administration login</h1>"));
            assertTrue(browser.get("/admin.do").contains("<h1>Administration login</h1>"));
        } finally {
            // Restores the credentials the other tests log in with, even when an assertion above
            // fails.
            adminArea.addAttribute("username", "admin").addAttribute("password", "admin-2026");
        }
    }

    @Test
    public void protectionInsertsTheMissingModelElementRows() throws Exception {
        Browser browser = atLoginPage();
        String page = post(browser, "userName=admin&password=admin-2026&button:login=x");
        // Each missing module is offered as an option whose value joins three parts with '|'.
        assertTrue(page, page.contains("value=\"members|Members|example\""));
        assertTrue(page, page.contains("value=\"wsSecureSquare|secure/{number}|example\""));
        // %7C encodes '|', %2F '/' and %7B/%7D the braces, so the two values equal the offered
        // options; after updateModules none may be missing.
        page = post(browser, "addedModules=members%7CMembers%7Cexample"
                + "&addedModules=wsSecureSquare%7Csecure%2F%7Bnumber%7D%7Cexample&button:updateModules=x");
        assertTrue(page, page.contains("<p id=\"missingModules\">Missing modules: 0</p>"));
    }

    @Test
    public void localizationStoresTheMissingKeysAndPagesShowTheDatabaseMessages() throws Exception {
        Browser browser = atLoginPage();
        String page = post(browser, "userName=admin&password=admin-2026&button:login=x");
        // Before any sync the key en.home.welcome is listed as missing.
        assertTrue(page, page.contains("<p class=\"missingKey\">en.home.welcome</p>"));
        page = post(browser, "button:updateBundle=x");
        assertTrue(page, page.contains("<p id=\"missingKeys\">Missing keys: 0</p>"));
        // Edits the bundle row directly in the in-memory H2 database named example, after the sync
        // above has stored it.
        Connection db = DriverManager.getConnection("jdbc:h2:mem:example", "sa", "");
        try {
            db.createStatement().executeUpdate(
                    "UPDATE WR_BUNDLE SET MESSAGE = 'Welcome, from the database' WHERE LOCALE_KEY = 'en.home.welcome'");
        } finally {
            db.close();
        }
        try {
            // A second sync reloads the edited text. A new Browser without a session must then see
            // it on the home page.
            post(browser, "button:updateBundle=x");
            String home = new Browser(server).get("/home.do");
            assertTrue(home, home.contains("<h1>Welcome, from the database</h1>"));
        } finally {
            // Empties WR_BUNDLE and syncs again so that later tests start with no stored messages.
            db = DriverManager.getConnection("jdbc:h2:mem:example", "sa", "");
            db.createStatement().executeUpdate("DELETE FROM WR_BUNDLE");
            db.close();
            post(browser, "button:updateBundle=x");
        }
    }

    @Test
    public void afterTheSyncMessagesWithoutArgumentsKeepTheirText() throws Exception {
        Browser browser = atLoginPage();
        post(browser, "userName=admin&password=admin-2026&button:login=x");
        // After the sync, a validation message, the Italian home page and a direct lookup must
        // still give their usual text.
        post(browser, "button:updateBundle=x");
        try {
            Browser user = new Browser(server);
            user.get("/entry.do");
            String page = user.postMultipart("/form_entry.do", "entry2result", "result.do", "name", "",
                    "age_locale", "12", "button:entry2result", "Send");
            assertTrue(page, page.contains("id=\"nameError\">Name is mandatory</span>"));
            String home = user.send("GET", "/home.do", null, "Accept-Language", "it");
            assertTrue(home, home.contains("<h1>Benvenuti nell'esempio CydeRex</h1>"));
            // The attribute name is the servlet context prefix plus the servlet name, so this is
            // the message source of the servlet named controller.
            MessageSource messages = (MessageSource) WebApplicationContextUtils.getWebApplicationContext(
                    server.getServletContext(), FrameworkServlet.SERVLET_CONTEXT_PREFIX + "controller").getBean("messageSource");
            assertEquals("Benvenuti nell'esempio CydeRex", messages.getMessage("home.welcome", null, Locale.ITALY));
        } finally {
            // Removes the rows the sync stored; unlike the test above, no sync follows.
            Connection db = DriverManager.getConnection("jdbc:h2:mem:example", "sa", "");
            db.createStatement().executeUpdate("DELETE FROM WR_BUNDLE");
            db.close();
        }
    }
}
