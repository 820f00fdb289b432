package com.cyderex.web.mvc;

import static com.cyderex.web.mvc.DataServicesTest.call;
import static com.cyderex.web.mvc.DataServicesTest.login;
import static com.cyderex.web.mvc.DataServicesTest.register;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J9 and J10: user registration and update, file upload and download.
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
        String name = register(browser, "old");
        JsonNode user = call(browser, "POST", "/users/login", null, "{\"username\":\"" + name + "\",\"password\":\"old\"}");
        assertEquals("[\"Users\"]", user.get("roles").toString());
        call(browser, "POST", "/users/register", null, "{\"username\":\"" + name + "\",\"password\":\"x\"}");
        assertEquals(403, browser.status);
        String token = user.get("token").asText();
        String path = "/users/" + user.get("oid").asText();
        call(browser, "PUT", path, token, "{\"oldPassword\":\"bad\",\"newPassword\":\"new\"}");
        assertEquals(403, browser.status);
        JsonNode updated = call(browser, "PUT", path, token,
                "{\"oldPassword\":\"old\",\"newPassword\":\"new\",\"data\":{\"email\":\"" + name + "@example.org\"}}");
        assertEquals(200, browser.status);
        assertEquals(name + "@example.org", updated.get("email").asText());
        login(browser, name, "new");
    }

    @Test
    public void uploadAndDownloadTheFileOfABlobAttribute() throws Exception {
        Browser browser = new Browser(server);
        String token = login(browser, register(browser, "pw"), "pw");
        JsonNode kiwi = call(browser, "POST", "/data/Product", token, "{\"name\":\"kiwi\",\"price\":2,\"photo\":\"empty\"}");
        browser.postMultipart("/files/upload/" + kiwi.get("photo").asText(), new String[] {"Authorization", token},
                "file", "@file:kiwi.jpg:JPEG-bytes-7");
        assertEquals(200, browser.status);
        String blobId = call(browser, "GET", "/data/Product/" + kiwi.get("oid").asText(), token, null)
                .get("data").get(0).get("photo").asText();
        assertEquals("JPEG-bytes-7", browser.send("GET", "/files/download/" + blobId, null, "Authorization", token));
        browser.send("GET", "/files/download/" + blobId + "x", null, "Authorization", token);
        assertEquals(403, browser.status);
    }
}
