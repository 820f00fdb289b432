/*
 * Tests form posts of the entry and order pages of one module server started per class. The post
 * helper opens the entry page and then sends its form as multipart, optionally with a file. When
 * validation fails, the answer is 200 and re-renders the form with its messages and the entered
 * values. When it succeeds, the answer is a 302 to the result page, which the tests fetch
 * themselves since Browser does not follow redirects. A file from a failed post is offered again
 * through a preload field, and multi-row forms mark only the bad row.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A form post binds the form bean, validates it, and re-renders the page or follows its link.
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
        // An empty name with a valid age re-renders the form with the name message and keeps the
        // age as typed.
        String page = post(browser, "", "12");
        assertEquals(200, browser.status);
        assertTrue(page, page.contains("<span class=\"error\" id=\"nameError\">Name is mandatory</span>"));
        assertTrue(page, page.contains("<input name=\"age_locale\" value=\"12\"/>"));
    }

    @Test
    public void aBadlyTypedNumberReRendersTheFormWithItsMessage() throws Exception {
        Browser browser = new Browser(server);
        // "twelve" fails the number conversion, while the valid name is kept in its field.
        String page = post(browser, "Ann", "twelve");
        assertTrue(page, page.contains("id=\"ageError\">Age must be a whole number"));
        assertTrue(page, page.contains("<input name=\"name\" value=\"Ann\"/>"));
    }

    @Test
    public void validValuesAndAFileReachTheResultPage() throws Exception {
        Browser browser = new Browser(server);
        // "1,234" is read with the locale's grouping comma as 1234. The uploaded content must come
        // back byte for byte from the wr-resource link.
        post(browser, "Ann", "1,234", "photo.png:PNG-bytes-42");
        assertEquals(302, browser.status);
        String location = browser.headers.get("Location").get(0);
        String result = browser.get(new URL(location).getFile());
        assertEquals(200, browser.status);
        assertTrue(result, result.contains("<p id=\"name\">Name Ann</p>"));
        assertTrue(result, result.contains("<p id=\"age\">Age 1234</p>"));
        Matcher photo = Pattern.compile("href=\"" + Pattern.quote(server.getUrl()) + "/(wr-resource/[^\"]+)\"").matcher(result);
        assertTrue(result, photo.find());
        assertEquals("PNG-bytes-42", browser.get("/" + photo.group(1)));
    }

    @Test
    public void aFileOfAFailedPostIsKeptForTheNextPost() throws Exception {
        Browser browser = new Browser(server);
        // 1000 repetitions of a 15-character text make 15000 characters of file content. The
        // failed post returns a photo.preload value for them.
        String bytes = StringUtils.repeat("PNG-first-file ", 1000);
        String page = post(browser, "", "12", "first.png:" + bytes);
        assertTrue(page, page.contains("id=\"nameError\">Name is mandatory"));
        Matcher preload = Pattern.compile("name=\"photo.preload\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, preload.find());
        // "@file::" splits into an empty name and empty content, so only the preload value carries
        // the file, which must reach the result as first.png.
        browser.postMultipart("/form_entry.do", "entry2result", "result.do", "name", "Ann", "age_locale", "12",
            "photo.file", "@file::", "photo.preload", preload.group(1), "button:entry2result", "Send");
        assertEquals(302, browser.status);
        String result = browser.get(new URL(browser.headers.get("Location").get(0)).getFile());
        Matcher photo = Pattern.compile("href=\"" + Pattern.quote(server.getUrl()) + "/(wr-resource/[^\"]+/first.png)\"").matcher(result);
        assertTrue(result, photo.find());
        assertEquals(bytes, browser.get("/" + photo.group(1)));
    }

    @Test
    public void aMultiRowFormReRendersTheBadRowThenShowsTheRows() throws Exception {
        Browser browser = new Browser(server);
        browser.get("/order.do");
        // Row 1 holds "two" and must alone get an error span, with index 1. The other rows keep
        // their values, and row 2 shows an empty span.
        String page = browser.postMultipart("/form_order.do", "order2ordered", "ordered.do",
            "lines[0].name", "Tea", "lines[0].quantity_locale", "2", "lines[1].name", "Milk",
            "lines[1].quantity_locale", "two", "lines[2].name", "Sugar", "lines[2].quantity_locale", "5",
            "button:order2ordered", "Order");
        assertTrue(page, page.contains("value=\"two\"/> <span class=\"error\" id=\"quantityError1\">Quantity must be a whole number"));
        assertTrue(page, page.contains("<input name=\"lines[0].name\" value=\"Tea\"/>"));
        assertTrue(page, page.contains("<input name=\"lines[2].quantity_locale\" value=\"5\"/> <span class=\"error\" id=\"quantityError2\"></span>"));
        // With row 1 fixed, the rows appear on the result page in their posted order.
        browser.postMultipart("/form_order.do", "order2ordered", "ordered.do",
            "lines[0].name", "Tea", "lines[0].quantity_locale", "2", "lines[1].name", "Milk",
            "lines[1].quantity_locale", "1", "lines[2].name", "Sugar", "lines[2].quantity_locale", "5",
            "button:order2ordered", "Order");
        assertEquals(302, browser.status);
        String ordered = browser.get(new URL(browser.headers.get("Location").get(0)).getFile());
        assertTrue(ordered, ordered.contains("<p class=\"line\">Tea: 2</p>\n<p class=\"line\">Milk: 1</p>\n<p class=\"line\">Sugar: 5</p>"));
    }

    @Test
    public void aMultiRowFormShowsTheKeptRowValuesInTheLocale() throws Exception {
        Browser browser = new Browser(server);
        browser.get("/order.do");
        // Row 0 is posted as "1234" next to an invalid row. Loading the page again shows the kept
        // value formatted in the locale as "1,234".
        browser.postMultipart("/form_order.do", "order2ordered", "ordered.do",
            "lines[0].name", "Tea", "lines[0].quantity_locale", "1234", "lines[1].name", "Milk",
            "lines[1].quantity_locale", "two", "lines[2].name", "Sugar", "lines[2].quantity_locale", "5",
            "button:order2ordered", "Order");
        String page = browser.get("/order.do");
        assertTrue(page, page.contains("<input name=\"lines[0].quantity_locale\" value=\"1,234\"/>"));
    }
}
