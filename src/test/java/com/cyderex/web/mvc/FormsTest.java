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
 * J4: a form post binds the form bean, validates it, and re-renders the page or follows its link.
 */
public class FormsTest {

    private static ModuleServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ModuleServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String post(Browser browser, String name, String age, String... file) throws Exception {
        browser.get("/entry.do");
        assertEquals(200, browser.status);
        String[] fields = {"entry2result", "result.do", "name", name, "age_locale", age, "button:entry2result", "Send"};
        if (file.length > 0) {
            fields = new String[] {"entry2result", "result.do", "name", name, "age_locale", age,
                "photo.file", "@file:" + file[0], "button:entry2result", "Send"};
        }
        return browser.postMultipart("/form_entry.do", fields);
    }

    @Test
    public void anEmptyMandatoryFieldReRendersTheFormWithItsMessage() throws Exception {
        Browser browser = new Browser(server);
        String page = post(browser, "", "12");
        assertEquals(200, browser.status);
        assertTrue(page, page.contains("<span class=\"error\" id=\"nameError\">Name is mandatory</span>"));
        assertTrue(page, page.contains("<input name=\"age_locale\" value=\"12\"/>"));
    }

    @Test
    public void aBadlyTypedNumberReRendersTheFormWithItsMessage() throws Exception {
        Browser browser = new Browser(server);
        String page = post(browser, "Ann", "twelve");
        assertTrue(page, page.contains("id=\"ageError\">Age must be a whole number"));
        assertTrue(page, page.contains("<input name=\"name\" value=\"Ann\"/>"));
    }

    @Test
    public void validValuesAndAFileReachTheResultPage() throws Exception {
        Browser browser = new Browser(server);
        post(browser, "Ann", "1,234", "photo.png:PNG-bytes-42");
        assertEquals(302, browser.status);
        String location = browser.headers.get("Location").get(0);
        String result = browser.get(new URL(location).getFile());
        assertEquals(200, browser.status);
        assertTrue(result, result.contains("<p id=\"name\">Name Ann</p>"));
        assertTrue(result, result.contains("<p id=\"age\">Age 1234</p>"));
        Matcher photo = Pattern.compile("href=\"(wr-resource/[^\"]+)\"").matcher(result);
        assertTrue(result, photo.find());
        assertEquals("PNG-bytes-42", browser.get("/" + photo.group(1)));
    }
}
