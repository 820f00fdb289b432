/*
 * Starts its own module server and checks that startup placed the runtime manager, the
 * application, the URL codec, the host whitelist and the form bean factory into the servlet
 * context. It then stops the server and checks that the application reports the module stopped. It
 * does not share a server, because stopping is part of the test.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;

import javax.servlet.ServletContext;

import org.junit.Test;

/**
 * The module starts from its model and stops.
 */
public class ModuleStartTest {

    @Test
    public void startsFromTheModelAndStops() throws Exception {
        ModuleServer server = ModuleServer.start();
        ServletContext servletContext = server.getServletContext();
        RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
        assertNotNull(rtx);
        assertEquals("example", rtx.getModelService().getModelId());
        RTXApplication application = WebConstants.RTX_APP_KEY.get(servletContext);
        assertSame(rtx.getApplication(), application);
        assertEquals("UTF-8", WebConstants.URL_CODEC_KEY.get(servletContext).getDefaultCharset());
        assertTrue(WebConstants.HOST_WHITELIST_KEY.get(servletContext).contains("127.0.0.1"));
        assertNotNull(WebConstants.FORMBEAN_FACTORY.get(servletContext));
        // The application is fetched before stop, so the same instance can still be asked about
        // its state afterwards.
        assertTrue(application.isStarted("example"));
        server.stop();
        assertFalse(application.isStarted("example"));
    }
}
