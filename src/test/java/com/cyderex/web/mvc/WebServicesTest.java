/*
 * Exercises the example calculator service through its SOAP endpoint, its REST API, and the
 * generated WSDL, WADL, XSD and JSON API documents. All tests run against one module server that
 * is started before them and stopped after them. SOAP requests are built by envelope and sent by
 * soap, which picks the Content-Type from the SOAP version. REST calls go straight through
 * Browser. After each request a test reads the answer text, browser.status and browser.headers, so
 * each assertion must follow the request it checks. Protected operations reuse the
 * DataServicesTest register and login helpers to obtain a token.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.web.mvc.security.AuthorizationHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example's SOAP and REST web services and their API documents.
 */
public class WebServicesTest {

    /**
     * One mapper parses every JSON answer in the class.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The SOAP 1.1 envelope namespace; soap sends text/xml only for this one.
     */
    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * The SOAP 1.2 namespace, sent as application/soap+xml.
     */
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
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
     * Wraps an operation element in an envelope whose s prefix is the given SOAP namespace and
     * whose c prefix is the service namespace. A null header leaves out the Header element, so
     * envelope(SOAP11, null, call) yields only Envelope and Body.
     */
    private static String envelope(String soapNs, String header, String call) {
        return "<s:Envelope xmlns:s=\"" + soapNs + "\" xmlns:c=\"http://example.cyderex.com/ws\">"
                + (header == null ? "" : "<s:Header>" + header + "</s:Header>") + "<s:Body>" + call + "</s:Body></s:Envelope>";
    }

    /**
     * Sends call inside an envelope with no header, putting the Content-Type pair first and the
     * caller's name/value pairs after it. A SOAP header therefore has to go through envelope and
     * browser.send directly.
     */
    private static String soap(Browser browser, String soapNs, String call, String... headers) throws Exception {
        String[] all = new String[headers.length + 2];
        all[0] = "Content-Type";
        all[1] = SOAP11.equals(soapNs) ? "text/xml; charset=UTF-8" : "application/soap+xml; charset=UTF-8";
        System.arraycopy(headers, 0, all, 2, headers.length);
        return browser.send("POST", "/soap/calc.do", envelope(soapNs, null, call), all);
    }

    @Test
    public void soapEnvelopesAnswerFromTheirInput() throws Exception {
        Browser browser = new Browser(server);
        // 7 squared gives 49, answered in a SOAP 1.1 envelope whose square element has no
        // namespace.
        String answer = soap(browser, SOAP11, "<c:square><number>7</number></c:square>");
        assertEquals(200, browser.status);
        assertTrue(answer, answer.contains("<soap:Envelope xmlns:soap=\"" + SOAP11 + "\">"));
        assertTrue(answer, answer.contains("<squareResponse xmlns=\"http://example.cyderex.com/ws\"><square xmlns=\"\">49</square>"));

        // SOAP 1.2 input is answered in SOAP 1.2, and decimals work: 2.5 times 2.5 is 6.25.
        answer = soap(browser, SOAP12, "<c:square><number>2.5</number></c:square>");
        assertEquals(200, browser.status);
        assertTrue(browser.headers.get("Content-Type").get(0).startsWith("application/soap+xml"));
        assertTrue(answer, answer.contains(SOAP12) && answer.contains(">6.25</square>"));

        // An envelope cut off after Body cannot be parsed and comes back as a 500 fault.
        answer = browser.send("POST", "/soap/calc.do", "<s:Envelope xmlns:s=\"" + SOAP11 + "\"><s:Body>",
                "Content-Type", "text/xml");
        assertEquals(500, browser.status);
        assertTrue(answer, answer.contains("<soap:Fault>") && answer.contains("Unable to parse the request SOAP document"));

        // A negative number makes the operation fail, reported as a fault with status 500.
        answer = soap(browser, SOAP11, "<c:square><number>-3</number></c:square>");
        assertEquals(500, browser.status);
        assertTrue(answer, answer.contains("<soap:Fault>"));
    }

    @Test
    public void soapAttachmentIsKept() throws Exception {
        Browser browser = new Browser(server);
        // The root part carries the envelope and refers to the second part by cid. The attachment
        // text "hello attachment" is 16 bytes, the size the answer must report.
        String body = "--MIME\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-ID: <root@client>\r\n\r\n"
                + envelope(SOAP11, null, "<c:echoFile><file href=\"cid:note@client\"/></c:echoFile>") + "\r\n"
                + "--MIME\r\nContent-Type: text/plain\r\nContent-ID: <note@client>\r\n"
                + "Content-Disposition: attachment; filename=\"note.txt\"\r\n\r\nhello attachment\r\n--MIME--\r\n";
        String answer = browser.send("POST", "/soap/calc.do", body, "Content-Type",
                "multipart/related; type=\"text/xml\"; boundary=MIME; start=\"<root@client>\"");
        assertEquals(200, browser.status);
        assertTrue(browser.headers.get("Content-Type").get(0).startsWith("multipart/related"));
        assertTrue(answer, answer.contains("<name xmlns=\"\">note.txt</name><size xmlns=\"\">16</size>"));
        // The answer names its own attachment by cid, and a part with that Content-ID must hold
        // the same bytes.
        Matcher href = Pattern.compile("href=\"cid:([^\"]+)\"").matcher(answer);
        assertTrue(answer, href.find());
        assertTrue(answer, answer.contains("Content-ID: <" + href.group(1) + ">"));
        assertTrue(answer, answer.contains("\r\n\r\nhello attachment\r\n"));
    }

    @Test
    public void restOperationsAnswerJsonAndXml() throws Exception {
        Browser browser = new Browser(server);
        // With no Accept header the answer is JSON: 6 squared gives 36.
        assertEquals(36, JSON.readTree(browser.get("/api/calc/square/6")).get("square").asInt());
        assertEquals(200, browser.status);
        assertTrue(browser.headers.get("Content-Type").get(0).startsWith("application/json"));

        String xml = browser.get("/api/calc/square/6", "Accept", "application/xml");
        assertTrue(xml, xml.contains("<squareResponse xmlns=\"http://example.cyderex.com/ws\"><square>36</square>"));

        String json = browser.send("POST", "/api/calc/square", "{\"number\": 1.5}", "Content-Type", "application/json");
        assertEquals(200, browser.status);
        // Compared as a plain decimal string, so 1.5 times 1.5 must read exactly 2.25.
        assertEquals("2.25", JSON.readTree(json).get("square").decimalValue().toPlainString());

        xml = browser.send("POST", "/api/calc/square",
                "<squareRequest xmlns=\"http://example.cyderex.com/ws\"><number>11</number></squareRequest>",
                "Content-Type", "application/xml");
        assertTrue(xml, xml.contains("<square>121</square>"));

        // -2 is rejected with 400 and a generic message.
        JsonNode error = JSON.readTree(browser.get("/api/calc/square/-2"));
        assertEquals(400, browser.status);
        assertEquals("Unable to execute the operation", error.get("message").asText());

        // A POST with no body fails the same way.
        error = JSON.readTree(browser.send("POST", "/api/calc/square", null));
        assertEquals(400, browser.status);
        assertEquals("Unable to execute the operation", error.get("message").asText());
    }

    @Test
    public void protectedOperationNeedsTheLoginToken() throws Exception {
        Browser browser = new Browser(server);
        // Without a token, REST answers 403 and SOAP answers a fault naming the missing header.
        browser.get("/api/calc/secure/3");
        assertEquals(403, browser.status);
        String fault = soap(browser, SOAP11, "<c:secureSquare><number>3</number></c:secureSquare>");
        assertTrue(fault, fault.contains("Missing Authorization header"));

        String name = DataServicesTest.register(browser, "secret1");
        String token = DataServicesTest.login(browser, name, "secret1");
        assertEquals(9, JSON.readTree(browser.get("/api/calc/secure/3", "Authorization", token)).get("square").asInt());
        // SOAP carries the token in a c:Authorization header element instead of an HTTP header.
        String answer = browser.send("POST", "/soap/calc.do", envelope(SOAP11, "<c:Authorization>" + token + "</c:Authorization>",
                "<c:secureSquare><number>4</number></c:secureSquare>"), "Content-Type", "text/xml");
        assertTrue(answer, answer.contains(">16</square>"));

        // A value computed from the user name and the token is also accepted. The same value
        // computed from a wrong token ends in 500.
        String signed = AuthorizationHelper.computeAuthorization(name, token);
        assertEquals(25, JSON.readTree(browser.get("/api/calc/secure/5", "Authorization", signed)).get("square").asInt());
        browser.get("/api/calc/secure/5", "Authorization", AuthorizationHelper.computeAuthorization(name, "wrong"));
        assertEquals(500, browser.status);
    }

    @Test
    public void restErrorsAnswerTheAcceptedDocument() throws Exception {
        Browser browser = new Browser(server);
        // When any type is accepted the error comes as JSON with its message under cause. Asking
        // for XML gives the same message in a Cause element.
        JsonNode error = JSON.readTree(browser.get("/api/calc/secure/4", "Accept", "*/*"));
        assertEquals(403, browser.status);
        assertEquals("Invalid authorization token", error.get("cause").get("message").asText());
        String xml = browser.get("/api/calc/secure/4", "Accept", "application/xml");
        assertEquals(403, browser.status);
        assertTrue(xml, xml.contains("WebSecurityException\">Invalid authorization token</Cause>"));
    }

    @Test
    public void optionsAnswerAllowAndCors() throws Exception {
        Browser browser = new Browser(server);
        // OPTIONS answers with the allowed method and CORS headers that permit an Authorization
        // header.
        browser.send("OPTIONS", "/api/calc/secure/3", null);
        assertEquals(200, browser.status);
        assertEquals("GET", browser.headers.get("Allow").get(0));
        assertEquals("*", browser.headers.get("Access-Control-Allow-Origin").get(0));
        assertTrue(browser.headers.get("Access-Control-Allow-Headers").get(0).contains("Authorization"));

        // The path without the number parameter gets the same Allow and CORS answer.
        browser.send("OPTIONS", "/api/calc/secure", null);
        assertEquals("GET", browser.headers.get("Allow").get(0));
        assertTrue(browser.headers.get("Access-Control-Allow-Headers").get(0).contains("Authorization"));
    }

    @Test
    public void apiDocumentsDescribeTheServices() throws Exception {
        Browser browser = new Browser(server);
        // The WSDL address is built from the server's own URL, and the schema is imported through
        // xsd.do.
        String wsdl = browser.get("/wsdl.do");
        assertTrue(wsdl, wsdl.contains("<soap:address location=\"" + server.getUrl() + "/soap/calc.do\"/>"));
        assertTrue(wsdl, wsdl.contains("<soap12:address") && wsdl.contains("<wsdl:operation name=\"secureSquare\">"));
        assertTrue(wsdl, wsdl.contains("schemaLocation=\"xsd.do?res=calc.xsd\""));

        String wadl = browser.get("/wadl.do");
        // WADL nests each operation path under its base resource.
        assertTrue(wadl, wadl.contains("<resource path=\"api/calc\"><resource path=\"square/{number}\">"));

        assertTrue(browser.get("/xsd.do?res=calc.xsd").contains("<xsd:element name=\"squareRequest\">"));
        // xsd.do serves both a named schema file and a schema generated for the Product entity.
        assertTrue(browser.get("/xsd.do?res=Product").contains("<xsd:element name=\"Product\">"));

        JsonNode docs = JSON.readTree(browser.get("/api-docs.do"));
        // The JSON document lists paths from the calculator, data, file and user services.
        for (String path : new String[] {"/api/calc/square/{number}", "/data/Product", "/files/upload/{fileId}", "/users/login"}) {
            assertTrue(path, docs.get("paths").has(path));
        }
        // Tags come out in this order, one per service group.
        assertEquals("[Calc, Data Services, File Services, User Services]",
                docs.get("tags").findValuesAsText("name").toString());
        // Request bodies appear as named definitions: the first property of wsSquarePost is
        // number, and the data of updateRequest holds userName.
        assertEquals("number", docs.get("definitions").get("wsSquarePost").get("properties").fieldNames().next());
        assertTrue(docs.get("definitions").get("updateRequest").get("properties").get("data").get("properties").has("userName"));

        // The documentation page loads the JSON document from api-docs.do.
        String page = browser.get("/swagger.do");
        assertEquals(200, browser.status);
        assertTrue(page, page.contains("/api-docs.do") && page.contains("swagger-ui-bundle.js"));
    }
}
