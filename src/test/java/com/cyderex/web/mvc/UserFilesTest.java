/*
 * Drives a running module server over HTTP to check user accounts and blob file upload and
 * download end to end. One server is started before all tests and stopped after them, and every
 * test shares it. Each test therefore registers its own user through the DataServicesTest helpers
 * and creates its own Product record. Results are read from the JSON that call returns and from
 * browser.status, which reflects the last request. The size-limit test edits the server's loaded
 * descriptor and restores it in a finally block, so later tests still see the limit.
 */
package com.cyderex.web.mvc;

import static com.cyderex.web.mvc.DataServicesTest.call;
import static com.cyderex.web.mvc.DataServicesTest.login;
import static com.cyderex.web.mvc.DataServicesTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.HttpURLConnection;
import java.net.URL;

import org.dom4j.Element;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * User registration and update, file upload and download.
 */
public class UserFilesTest {

    private static ModuleServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ModuleServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void registerThenUpdateDataAndPassword() throws Exception {
        Browser browser = new Browser(server);
        // register returns the generated user name, and its password "old" is what the PUT calls
        // below must match.
        String name = register(browser, "old");
        JsonNode user = call(browser, "POST", "/users/login", null, "{\"username\":\"" + name + "\",\"password\":\"old\"}");
        // A freshly registered user holds just the Users role.
        assertEquals("[\"Users\"]", user.get("roles").toString());
        // Registering a name that already exists is refused with 403.
        call(browser, "POST", "/users/register", null, "{\"username\":\"" + name + "\",\"password\":\"x\"}");
        assertEquals(403, browser.status);
        String token = user.get("token").asText();
        String path = "/users/" + user.get("oid").asText();
        // A wrong oldPassword rejects the whole update, so the email sent in the next call is not
        // stored by this one.
        call(browser, "PUT", path, token, "{\"oldPassword\":\"bad\",\"newPassword\":\"new\"}");
        assertEquals(403, browser.status);
        JsonNode updated = call(browser, "PUT", path, token,
                "{\"oldPassword\":\"old\",\"newPassword\":\"new\",\"data\":{\"email\":\"" + name + "@example.org\"}}");
        assertEquals(200, browser.status);
        assertEquals(name + "@example.org", updated.get("email").asText());
        // Logging in with the new password shows that the password change was stored.
        login(browser, name, "new");
    }

    @Test
    public void uploadAndDownloadTheFileOfABlobAttribute() throws Exception {
        Browser browser = new Browser(server);
        String token = login(browser, register(browser, "pw"), "pw");
        // The photo value returned on creation becomes the id in the upload path below.
        JsonNode kiwi = call(browser, "POST", "/data/Product", token, "{\"name\":\"kiwi\",\"price\":2,\"photo\":\"empty\"}");
        // The part spec gives a file name and content, and the download below expects exactly that
        // content back.
        browser.postMultipart("/files/upload/" + kiwi.get("photo").asText(), new String[] {"Authorization", token},
                "file", "@file:kiwi.jpg:JPEG-bytes-7");
        assertEquals(200, browser.status);
        // The record is read again because its photo attribute now holds the id that the download
        // path needs.
        String blobId = call(browser, "GET", "/data/Product/" + kiwi.get("oid").asText(), token, null)
                .get("data").get(0).get("photo").asText();
        assertEquals("JPEG-bytes-7", browser.send("GET", "/files/download/" + blobId, null, "Authorization", token));
        // An id with one extra character is refused with 403.
        browser.send("GET", "/files/download/" + blobId + "x", null, "Authorization", token);
        assertEquals(403, browser.status);
        // A multipart body with only a name field and no file part is rejected with 400.
        browser.postMultipart("/files/upload/" + blobId, new String[] {"Authorization", token}, "name", "kiwi.jpg");
        assertEquals(400, browser.status);
    }

    @Test
    public void theSizeLimitHoldsForTheBytesSentAndOnlyWhenOneIsConfigured() throws Exception {
        Browser browser = new Browser(server);
        String token = login(browser, register(browser, "pw"), "pw");
        JsonNode kiwi = call(browser, "POST", "/data/Product", token, "{\"name\":\"kiwi\",\"price\":2,\"photo\":\"empty\"}");
        String path = "/data/Product/" + kiwi.get("oid").asText();
        // A raw connection lets the body go out chunked with no Content-Length, so the limit has
        // to hold for the bytes actually received.
        HttpURLConnection chunked = (HttpURLConnection) new URL(server.getUrl() + "/files/upload/"
                + kiwi.get("photo").asText()).openConnection();
        chunked.setRequestMethod("POST");
        chunked.setRequestProperty("Authorization", token);
        chunked.setRequestProperty("Content-Type", "application/octet-stream");
        chunked.setDoOutput(true);
        chunked.setChunkedStreamingMode(65536);
        // The body is one byte more than the limit value restored in the finally block below.
        chunked.getOutputStream().write(new byte[10485760 + 1]);
        assertTrue(chunked.getResponseCode() >= 400);
        // The rejected upload leaves the photo attribute null.
        assertTrue(call(browser, "GET", path, token, null).get("data").get(0).get("photo").isNull());

        Element applicationServer = WebConstants.RTX_KEY.get(server.getServletContext()).getModelService().getDescriptor()
                .element("ApplicationServer");
        // In dom4j a null value removes the attribute, so this upload runs with no limit
        // configured.
        applicationServer.addAttribute("maxUploadFileSize", null);
        try {
            browser.postMultipart("/files/upload/" + kiwi.get("photo").asText(), new String[] {"Authorization", token},
                    "file", "@file:kiwi.jpg:JPEG-bytes-7");
            assertEquals(200, browser.status);
        } finally {
            // Restored because the server, and so its descriptor, is shared by the other tests of
            // the class.
            applicationServer.addAttribute("maxUploadFileSize", "10485760");
        }
        String blobId = call(browser, "GET", path, token, null).get("data").get(0).get("photo").asText();
        assertEquals("JPEG-bytes-7", browser.send("GET", "/files/download/" + blobId, null, "Authorization", token));
    }
}
