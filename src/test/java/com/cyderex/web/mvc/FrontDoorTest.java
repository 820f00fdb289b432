/*
 * Starts one embedded module server for the whole class and drives it over HTTP on loopback. The
 * tests check how unknown paths, path-style URLs, static files and new sessions are answered. Each
 * test opens fresh connections through get, which turns off redirect following so that a test sees
 * the raw status and headers. All tests share the server, so sessions pile up across them. start
 * must run before any test and stop after all of them. The last test builds a servlet and a filter
 * by hand against the live servlet context to check their init parameters.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.context.SessionContext;
import com.cyderex.web.mvc.filters.StaticResourceFilter;
import com.cyderex.web.mvc.servlets.ResourceServlet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front door routes, serves static files and gives each session its context.
 */
public class FrontDoorTest {

    /**
     * Shared by every test of the class; start sets it and stop shuts it down.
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
     * Builds a connection to a path under the server's base URL; no request goes out until the
     * status or the body is read. Redirects are not followed, so a 302 stays visible to the test.
     */
    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    @Test
    public void unknownPathsAnswerNotFound() throws Exception {
        // An unknown action name, a nested path and a bare name without .do all answer a plain
        // 404.
        assertEquals(404, get("/nothing.do").getResponseCode());
        assertEquals(404, get("/a/b.do").getResponseCode());
        assertEquals(404, get("/_layout").getResponseCode());
    }

    @Test
    public void prettyURLsCarryThePageParameters() throws Exception {
        Browser browser = new Browser(server);
        // The segment after the page name is taken as the page's parameter and URL-decoded, so %20
        // becomes a space; asked for by bare name or by .do, the parameter is empty.
        String ciao = browser.get("/second/Ciao%20mondo");
        assertTrue(ciao, ciao.contains("The link carried: Ciao mondo</p>"));
        String urlName = browser.get("/second");
        assertTrue(urlName, urlName.contains("The link carried: </p>"));
        String plain = browser.get("/second.do");
        assertTrue(plain, plain.contains("The link carried: </p>"));
    }

    @Test
    public void servesStaticFilesWithCacheHeaders() throws Exception {
        // The segment after /wr-static/ is dropped before the file is looked up, and the answer
        // must carry a far-future expiry.
        HttpURLConnection fingerprinted = get("/wr-static/1a2b3c/css/example.css");
        assertEquals(200, fingerprinted.getResponseCode());
        // 300L * 24 * 3600 * 1000 is 300 days in milliseconds, 25,920,000,000; the long literal
        // keeps the product from overflowing int.
        assertTrue(fingerprinted.getExpiration() > System.currentTimeMillis() + 300L * 24 * 3600 * 1000);
        assertTrue(IOUtils.toString(fingerprinted.getInputStream(), "UTF-8").contains("font-family"));
        // The same file with the token as the s parameter still gets an expiry, which only has to
        // lie in the future; with neither form, getExpiration returns 0, meaning no Expires
        // header.
        HttpURLConnection withParameter = get("/css/example.css?s=1a2b3c");
        assertEquals(200, withParameter.getResponseCode());
        assertTrue(withParameter.getExpiration() > System.currentTimeMillis());
        assertEquals(0, get("/css/example.css").getExpiration());
    }

    @Test
    public void theStaticPrefixServesNothingOfWebInf() throws Exception {
        // WEB-INF stays hidden both directly and behind the static prefix, while an ordinary file
        // under the same prefix is still served, so the 404s come from the path and not from the
        // prefix.
        assertEquals(404, get("/WEB-INF/web.xml").getResponseCode());
        assertEquals(404, get("/wr-static/1a2b3c/WEB-INF/web.xml").getResponseCode());
        assertEquals(404, get("/wr-static/1a2b3c/WEB-INF/conf/RTXConfig.properties").getResponseCode());
        assertEquals(200, get("/wr-static/1a2b3c/css/example.css").getResponseCode());
    }

    @Test
    public void aNewSessionGetsItsSessionContext() throws Exception {
        // Even a request that answers 404 creates a session; the test reads its id from Set-Cookie
        // and looks the session up inside the server.
        HttpURLConnection connection = get("/nothing.do");
        assertEquals(404, connection.getResponseCode());
        String cookie = connection.getHeaderField("Set-Cookie");
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));
        // The id is the cookie value up to the first semicolon, e.g. "JSESSIONID=abc;Path=/" gives
        // "abc".
        HttpSession session = server.getSession(cookie.substring("JSESSIONID=".length()).split(";")[0]);
        assertTrue(WebConstants.SESSION_CONTEXT_KEY.get(session) instanceof SessionContext);
    }

    @Test
    public void publishesTheResourceServletPath() {
        // The resource servlet's mapped path is published in the servlet context at startup,
        // without its slashes.
        assertEquals("wr-resource", WebConstants.RESOURCE_SERVLET_PATH_KEY.get(server.getServletContext()));
    }

    @Test
    public void aServletOrFilterThatWebXmlDoesNotMapTakesItsUrlPatternParameter() throws Exception {
        // The servlet and the filter are initialised outside web.xml, with only a url-pattern init
        // parameter standing in for the mapping.
        final ServletContext context = server.getServletContext();
        final Enumeration<String> names = Collections.enumeration(Collections.singleton("url-pattern"));
        ResourceServlet servlet = new ResourceServlet();
        servlet.init(new ServletConfig() {
            public String getServletName() { return "moreResources"; }
            public ServletContext getServletContext() { return context; }
            public String getInitParameter(String name) { return "url-pattern".equals(name) ? "/wr-resource/*" : null; }
            public Enumeration<String> getInitParameterNames() { return names; }
        });
        assertEquals("wr-resource", WebConstants.RESOURCE_SERVLET_PATH_KEY.get(context));
        new StaticResourceFilter().init(new FilterConfig() {
            public String getFilterName() { return "moreStaticResources"; }
            public ServletContext getServletContext() { return context; }
            public String getInitParameter(String name) { return "url-pattern".equals(name) ? "/*" : null; }
            public Enumeration<String> getInitParameterNames() { return names; }
        });
    }
}
