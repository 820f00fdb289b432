/*
 * Tests the JSON data services under /data and the user services under /users, one server per
 * class. call sends a JSON request with an optional Authorization token and parses the answer.
 * register creates a user with a unique name and login returns that user's token. Because every
 * test registers its own users, object counts and lists are scoped to data the test created. The
 * tests cover paging, filters, id lists, relation updates, deltas since a timestamp, type errors,
 * per-user visibility and the answer to an OPTIONS request.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST data services with a login token, and the user login.
 */
public class DataServicesTest {

    /**
     * One mapper, shared by all tests, parses every answer.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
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
     * With a null token the Authorization header is left out entirely. An empty answer, such as
     * the 204 of a delete, gives null rather than a parse error.
     */
    static JsonNode call(Browser browser, String method, String path, String token, String body) throws Exception {
        String answer = token == null
                ? browser.send(method, path, body, "Content-Type", "application/json")
                : browser.send(method, path, body, "Content-Type", "application/json", "Authorization", token);
        return answer.isEmpty() ? null : JSON.readTree(answer);
    }

    /**
     * The nanoTime suffix keeps names apart between tests on the same server; registration must
     * answer 201.
     */
    static String register(Browser browser, String password) throws Exception {
        String name = "user" + System.nanoTime();
        call(browser, "POST", "/users/register", null, "{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}");
        assertEquals(201, browser.status);
        return name;
    }

    /**
     * Login must answer 200, and the token is read from the answer's token field.
     */
    static String login(Browser browser, String name, String password) throws Exception {
        JsonNode user = call(browser, "POST", "/users/login", null,
                "{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}");
        assertEquals(200, browser.status);
        return user.get("token").asText();
    }

    @Test
    public void loginReturnsATokenAndKeepsTheDevice() throws Exception {
        Browser browser = new Browser(server);
        String name = register(browser, "pw");
        // The first login registers a device. After a plain second login, the third must still
        // list exactly one device, so logins without a device neither add nor drop one.
        JsonNode first = call(browser, "POST", "/users/login", null,
                "{\"username\":\"" + name + "\",\"password\":\"pw\",\"device\":{\"deviceId\":\"d1\",\"model\":\"Pixel\"}}");
        assertFalse(first.get("token").asText().isEmpty());
        login(browser, name, "pw");
        JsonNode again = call(browser, "POST", "/users/login", null, "{\"username\":\"" + name + "\",\"password\":\"pw\"}");
        assertEquals(1, again.get("devices").size());
        // A wrong password answers 400.
        call(browser, "POST", "/users/login", null, "{\"username\":\"" + name + "\",\"password\":\"wrong\"}");
        assertEquals(400, browser.status);
    }

    @Test
    public void createListUpdateAndDeleteObjects() throws Exception {
        Browser browser = new Browser(server);
        String token = login(browser, register(browser, "pw"), "pw");
        long pear = call(browser, "POST", "/data/Product", token, "{\"name\":\"pear\",\"price\":3.5}").get("oid").asLong();
        assertEquals(201, browser.status);
        call(browser, "POST", "/data/Product", token, "{\"name\":\"fig\",\"price\":7}");
        call(browser, "POST", "/data/Product", token, "{\"name\":\"plum\",\"price\":9}");

        // price gt 5 keeps fig (7) and plum (9), so totalCount is 2 even with pageSize 1. Sorted
        // by price desc, page=1 holds plum, so pages are counted from 1.
        JsonNode list = call(browser, "GET", "/data/Product?filter=price%20gt%205&sort=price%20desc&page=1&pageSize=1", token, null);
        assertEquals(2, list.get("totalCount").asInt());
        assertEquals("plum", list.get("data").get(0).get("name").asText());
        // The X-Props header asks for ids only; all three products this user created are listed.
        String ids = browser.send("GET", "/data/Product", null, "Authorization", token, "X-Props", "_OBJECT_ID");
        assertEquals(3, JSON.readTree(ids).get("objectIds").size());
        assertEquals("pear", call(browser, "GET", "/data/Product/" + pear, token, null).get("data").get(0).get("name").asText());

        // The list's timestamp is the base of the delta query; the pause makes the later changes
        // fall after it.
        String since = call(browser, "GET", "/data/Product", token, null).get("timestamp").asText();
        Thread.sleep(20);
        long fruit = call(browser, "POST", "/data/Category", token, "{\"name\":\"fruit\"}").get("oid").asLong();
        long fresh = call(browser, "POST", "/data/Category", token, "{\"name\":\"fresh\"}").get("oid").asLong();
        // Relations are changed by added and removed id lists. Adding fruit and fresh, then
        // removing fruit, leaves [fresh]. The price stays 4.25 because the second PUT does not
        // send one.
        call(browser, "PUT", "/data/Product/" + pear, token, "{\"price\":4.25,\"categories\":{\"added\":[" + fruit + "," + fresh + "]}}");
        JsonNode updated = call(browser, "PUT", "/data/Product/" + pear, token, "{\"categories\":{\"removed\":[" + fruit + "]}}");
        assertEquals(200, browser.status);
        assertEquals("[" + fresh + "]", updated.get("categories").toString());
        assertEquals(4.25, updated.get("price").asDouble(), 0.001);
        // plum is the one row on the filtered page read above.
        long plum = list.get("data").get(0).get("oid").asLong();
        call(browser, "DELETE", "/data/Product/" + plum, token, null);
        assertEquals(204, browser.status);

        // The delta since the base time lists plum as deleted and only pear as changed; fig,
        // untouched, is left out.
        JsonNode delta = call(browser, "GET", "/data/Product?delta=" + since, token, null);
        assertEquals("[" + plum + "]", delta.get("deletedObjectIds").toString());
        assertEquals(1, delta.get("data").size());
        assertEquals("pear", delta.get("data").get(0).get("name").asText());
    }

    @Test
    public void eachUserGetsOnlyHisOwnDevicesFromTheCache() throws Exception {
        Browser browser = new Browser(server);
        // Each user logs in with a device whose id is the user's name; each token must then list
        // that one device only.
        String[] names = {register(browser, "pw"), register(browser, "pw")};
        for (String name : names) {
            call(browser, "POST", "/users/login", null, "{\"username\":\"" + name + "\",\"password\":\"pw\",\"device\":{\"deviceId\":\"" + name + "\"}}");
        }
        for (String name : names) {
            JsonNode devices = call(browser, "GET", "/data/Device", login(browser, name, "pw"), null).get("data");
            assertEquals(1, devices.size());
            assertEquals(name, devices.get(0).get("deviceId").asText());
        }
    }

    @Test
    public void aValueOfTheWrongTypeAnswers400AndIsNotStored() throws Exception {
        Browser browser = new Browser(server);
        String token = login(browser, register(browser, "pw"), "pw");
        // A text price answers 400 with the error messages keyed by field. The later PUT with bad
        // values is also refused, and kiwi keeps its name and price of 2.
        JsonNode refused = call(browser, "POST", "/data/Product", token, "{\"name\":\"bad\",\"price\":\"abc\"}");
        assertEquals(400, browser.status);
        assertEquals("[\"price must be a decimal number\"]", refused.get("price").toString());
        long kiwi = call(browser, "POST", "/data/Product", token, "{\"name\":\"kiwi\",\"price\":2}").get("oid").asLong();
        call(browser, "PUT", "/data/Product/" + kiwi, token, "{\"name\":\"bad\",\"price\":\"abc\"}");
        assertEquals(400, browser.status);
        JsonNode list = call(browser, "GET", "/data/Product", token, null).get("data");
        assertEquals(1, list.size());
        assertEquals("kiwi", list.get(0).get("name").asText());
        assertEquals(2, list.get(0).get("price").asInt());
    }

    @Test
    public void roleRulesAndTokensGuardTheObjects() throws Exception {
        Browser browser = new Browser(server);
        // Ann's product is not visible to Bob even when he filters for its name. A request with no
        // token answers 400, and the OPTIONS answer allows DELETE.
        String ann = login(browser, register(browser, "pw"), "pw");
        call(browser, "POST", "/data/Product", ann, "{\"name\":\"secret\",\"price\":1}");
        String bob = login(browser, register(browser, "pw"), "pw");
        JsonNode bobs = call(browser, "GET", "/data/Product?filter=name%20eq%20'secret'", bob, null);
        assertEquals(0, bobs.get("data").size());
        call(browser, "GET", "/data/Product", null, null);
        assertEquals(400, browser.status);
        browser.send("OPTIONS", "/data/Product", null);
        assertEquals(200, browser.status);
        assertTrue(browser.headers.get("Access-Control-Allow-Methods").get(0).contains("DELETE"));
    }
}
