/*
 * Decides whether the application is activated and enforces optional usage limits, keeping its
 * state in static fields that every request shares. initRedirect derives verticalId and the
 * starting flags from the model's Base64 CRC and its session parameters. isRedirect reloads
 * activation data while readActivation is set, counts checks in a servlet-context attribute, and
 * tests user, storage and service-call limits. redirect renders a text/html page whose body
 * depends on the code isRedirect stored on the request. getActivationRequestCode builds a
 * pipe-separated description of this deployment, closed by a CRC16 checksum, and initRedirect must
 * run before the other checks so verticalId is set.
 */
package com.cyderex.web.mvc.controllers;

import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.datasource.HibernateService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.SessionParameter;
import com.cyderex.web.mvc.WebConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Only static members; every flag below is shared by all requests and threads of the web
 * application.
 */
public final class ChainHelper {
    /**
     * At -1 the expiry check in initOperationChains is skipped; any other value is read as epoch
     * milliseconds.
     */
    private static final long limit = -1;

    /**
     * Servlet-context attribute holding an Integer count of activation checks made by isRedirect.
     */
    private static final String LOCALES_KEY = "com.cyderex.web.mvc.controllers.LOCALES";
    /**
     * Request attribute that redirect reads to pick its message: 1 for the user limit, 2 for the
     * storage limit, 3 for service invocation.
     */
    private static final String LOCALES2_KEY = "com.cyderex.web.mvc.controllers.LOCALES2";
    /**
     * Servlet-context flag that checkURL sets to Boolean.TRUE when an endpoint host is not local.
     */
    private static final String LOCALES3_KEY = "com.cyderex.web.mvc.controllers.LOCALES3";
    /**
     * While true, each isRedirect call reloads activation data from the cloud file or the deployed
     * resource.
     */
    private static boolean readActivation = false;
    /**
     * Keeps the limit checks in isRedirect running after activation succeeds; set whenever a user,
     * storage or service limit is configured.
     */
    private static boolean forceCheckActivation = false;
    private static boolean activated = false;
    private static boolean cloud = false;
    /**
     * -1 means no user limit; the storage limit below uses the same convention.
     */
    private static int maxUserCount = -1;
    private static int maxStorageSizeMb = -1;
    private static boolean serviceInvocationEnabled = true;
    /**
     * Prefix of the decoded CRC before the check string; the value "wrcloud" selects the
     * file-based cloud activation path.
     */
    private static String verticalId;
    /**
     * Component count from the model statistics, compared with the per-entry maximum in
     * checkStandAloneActivation.
     */
    private static int modelComponents;
    /**
     * Read from configuration on each reload, defaulting to 15*60*1000 = 900000 ms; standalone
     * checks are not counted before the runtime has run this long.
     */
    private static long minTimeBeforeActivationCheck;

    /**
     * Initialize operation chains.
     * @throws ServletException If the run-time has expired.
     */
    public static final void initOperationChains() throws ServletException {
        if (!equals(limit, -1)) {
            if (expired(limit)) {
                ServletException e = new ServletException("CydeRex run-time expired on "
                    +new Date(limit));
                // The stack trace is emptied, so only the message is reported when the exception
                // propagates.
                e.setStackTrace(new StackTraceElement[0]);
                System.err.println(e.getMessage());
                throw e;
            } else {
                System.out.println("CydeRex run-time will expire on "
                    +new Date(limit));
            }
        }
    }

    private static final boolean equals(final long a, final long b) {
        if (a == b) {
            return true;
        }
        return false;
    }

    private static final boolean expired(final long l) {
        if (System.currentTimeMillis() > l) {
            return true;
        }
        return false;
    }

    /**
     * Initializes the redirect component.
     * @param rtx the RTX manager.
     */
    public static final void initRedirect(final RTXManager rtx)
        throws ServletException {
        try {
            ModelService ms = (ModelService) rtx.getModelService();
            // NumberUtils.toInt yields 0 when the statistic is missing or not numeric.
            modelComponents = NumberUtils.toInt(ms.getStatistics().get("components"));

            String crc = new String(
                    Base64.decodeBase64(ms.getCRC().getBytes("ASCII")), "ASCII");
            // The check string built from session parameters splits the decoded CRC; when it is
            // not found (-1), every flag keeps its current value.
            int index = crc.indexOf(getCheckString(ms.getSessionParameters()));

            if (index != -1) {
                verticalId = crc.substring(0, index);
                // A blank prefix means no vertical is named, so the application counts as
                // activated and nothing is reloaded.
                if (StringUtils.isBlank(verticalId)) {
                    readActivation = false;
                    activated = true;
                } else {
                    readActivation = true;
                    activated = false;
                }
            }
        } catch (Throwable e) {   //NOPMD
            readActivation = false;
            activated = true;
        }
    }

    /**
     * Check if redirect mode is enabled.
     * @return True if redirect mode enabled.
     */
    public static final boolean isRedirectModeEnabled(HttpServletRequest request) {
        // The cloud vertical never shows the redirect page.
        if ("wrcloud".equals(verticalId)) {
            return false;
        }
        // Called only for its side effects on activated; its return value is ignored.
        isRedirect(request);
        return !activated;
    }

    /**
     * Deduplicates parameters by name plus class-model id, sorts the other names and the
     * predefined ones separately, puts the others first and joins at most five. For example,
     * others b and a with predefined User give "abUser".
     */
    private static final String getCheckString(final List<SessionParameter> sessionParameters)
    throws UnsupportedEncodingException {
        String[] predefinedParams = {"UserCtxParam","RoleCtxParam","LanguageISOCtxParam",
                "CountryISOCtxParam","RunningProfileCtxParam"};
        StringBuffer buf = new StringBuffer();
        List<String> names1 = new ArrayList<String>();
        List<String> names2 = new ArrayList<String>();
        Set<String> temp = new HashSet<String>();
        for (SessionParameter param : sessionParameters) {
            String key = param.name+"_"+param.classModelId;
            if (!temp.contains(key)) {
                // Membership is tested on the parameter id, but it is the name that is collected.
                if (ArrayUtils.contains(predefinedParams, param.id)) {
                    names1.add(param.name);
                } else {
                    names2.add(param.name);
                }
                temp.add(key);
            }
        }
        Collections.sort(names1);
        Collections.sort(names2);
        names2.addAll(names1);
        int size = Math.min(names2.size(), 5);
        for (int i=0; i<size; i++) {
            buf.append(names2.get(i));
        }
        // Converting through ASCII replaces any non-ASCII character with '?', matching the
        // ASCII-decoded CRC it is searched in.
        return new String(buf.toString().getBytes("ASCII"));
    }

    /**
     * Checks if no activation information is provided.
     * @param request The request.
     * @return True if activated.
     */
    public static final boolean isRedirect(final HttpServletRequest request) {
        // A reload can change activated, forceCheckActivation, the limits and cloud; any error
        // during it is ignored and the counting below still runs.
        if (readActivation) {
            try {
                final RTXManager rtx = WebConstants.RTX_KEY.get(request.getSession()
                    .getServletContext());
                minTimeBeforeActivationCheck = rtx.getConfiguration().getLongProperty("minTimeBeforeActivationCheck", 15*60*1000);
                if ("wrcloud".equals(verticalId)) {
                    checkCloudActivation();
                } else {
                    checkStandAloneActivation(request, (ModelService) rtx.getModelService(), rtx);
                }
            } catch (Throwable e) {  //NOPMD
                // do nothing
            }
        }
        // Counting and limit checks run only while unactivated or when limits are enforced;
        // otherwise the method returns true at once.
        if (!activated || forceCheckActivation) {
            try {
                final ServletContext servletContext = request.getSession()
                .getServletContext();
                final RTXManager rtx = WebConstants.RTX_KEY.get(request.getSession()
                    .getServletContext());
                Object o = servletContext.getAttribute(LOCALES_KEY);
                Integer count = (Integer) o;
                // The first call stores 0; count keeps the value read before this call's
                // increment.
                if (count == null) {
                    count = new Integer(0);
                    servletContext.setAttribute(LOCALES_KEY, new Integer(count
                            .intValue()));
                }
                // In cloud mode every call is counted; standalone calls count only once the
                // runtime has run longer than minTimeBeforeActivationCheck.
                if (cloud) {
                    servletContext.setAttribute(LOCALES_KEY, new Integer(count
                        .intValue()+1));
                } else if (System.currentTimeMillis() - rtx.getStartTimeMillis() > minTimeBeforeActivationCheck)  {
                    servletContext.setAttribute(LOCALES_KEY, new Integer(count
                        .intValue()+1));
                }

                // The first twenty counted checks pass whatever the state: with a stored count of
                // 19 this returns true, and from 20 on the activation state decides.
                if (count.intValue()<20) {
                    return true;
                }
                else {
                    if (activated) {
                        // Each limit breach resets the counter to 0, stores its code for redirect
                        // and marks the application unactivated so the next call reloads
                        // activation data.
                        if (maxUserCount>-1 && ((ModelService) rtx.getModelService()).getUserCount() > maxUserCount) {
                            servletContext.setAttribute(LOCALES_KEY, new Integer(0));
                            request.setAttribute(LOCALES2_KEY, new Integer(1));
                            activated = false;
                            readActivation = true;
                            return false;
                        }
                        // Storage is the sum, in megabytes, over the domain's database data
                        // sources only.
                        if (maxStorageSizeMb>-1) {
                            float applicationStorage = 0;
                            ModelService ms = (ModelService)rtx.getModelService();
                            for (DataSourceModel dataSource : ms.getDomainModel().getDataSourceModels()) {
                                if (dataSource instanceof DatabaseDataSourceModel) {
                                    applicationStorage += getStorageMb((DatabaseDataSourceModel) dataSource, ms);
                                }
                            }
                            if (applicationStorage>maxStorageSizeMb) {
                                servletContext.setAttribute(LOCALES_KEY, new Integer(0));
                                request.setAttribute(LOCALES2_KEY, new Integer(2));
                                activated = false;
                                readActivation = true;
                                return false;
                            }
                        }

                        // Applies only when activation disabled service invocation and checkURL
                        // has seen a non-local endpoint.
                        if (!serviceInvocationEnabled && Boolean.TRUE.equals(servletContext.getAttribute(LOCALES3_KEY))) {
                            servletContext.setAttribute(LOCALES_KEY, new Integer(0));
                            request.setAttribute(LOCALES2_KEY, new Integer(3));
                            activated = false;
                            readActivation = true;
                            return false;
                        }
                        return true;
                    }
                    // Still unactivated after the grace count: the counter restarts at 0, so the
                    // next twenty counted checks pass again.
                    servletContext.setAttribute(LOCALES_KEY, new Integer(0));
                }
            } catch (Throwable e) {   //NOPMD
                // do nothing
            }
            // Also reached when any exception occurs during counting or limit checks.
            return false;
        } else {
            return true;
        }
    }

    private static void checkCloudActivation() {
        try {
            // The activation file is looked up one level above the directory in the app.dir system
            // property; when it is absent, nothing changes.
            File activationFile = new File(System.getProperty("app.dir"), "../activation.cyderex");
            if (activationFile.exists()) {
                InputStream input = null;
                try {
                    input = new FileInputStream(activationFile);
                    Properties props = new Properties();
                    props.load(input);
                    // A missing or non-numeric property becomes 0 here, not -1.
                    maxUserCount = NumberUtils.toInt(props.getProperty("maxUserCount"));
                    maxStorageSizeMb = NumberUtils.toInt(props.getProperty("maxStorageSizeMb"));
                    // Any value other than the exact string "false", including absence, keeps
                    // service invocation enabled.
                    serviceInvocationEnabled = !"false".equals(props.get("serviceInvocationEnabled"));
                    // Activation holds only when the file's verticalId matches the one derived
                    // from the CRC.
                    activated = verticalId.equals(props.getProperty("verticalId"));
                    forceCheckActivation = maxUserCount>-1 || maxStorageSizeMb>-1 || !serviceInvocationEnabled;
                    // Cloud mode makes every later isRedirect call count toward the grace limit,
                    // and readActivation stops further reloads.
                    cloud = true;
                    readActivation = false;
                } finally {
                    IOUtils.closeQuietly(input);
                }
            }
        } catch (Throwable e) { // NOPMD
            // do nothing
        }
    }

    private static void checkStandAloneActivation(final HttpServletRequest request,
            final ModelService ms, final RTXManager rtx) {
        InputStream inStream = null;
        try {
            inStream = rtx.getResourceStream("WEB-INF/descr/activation.cyderex");
            if (inStream != null) {
                final String address = InetAddress.getLocalHost()
                .getHostAddress();
                final String port = Integer.toString(request.getServerPort());
                String path = request.getContextPath();
                // The context path is compared without its leading slash, as is each entry's path
                // below.
                if (path == null) {
                    path = "";
                } else if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inStream));
                String temp, activationEntry, address2,port2,vid2,path2;
                // Each line is one Base64 entry; reading stops at end of stream or at the first
                // blank line.
                while (((activationEntry = reader.readLine()) != null)
                    && !StringUtils.isBlank(activationEntry)) {
                    // The trailing space keeps split from dropping an empty last field; trim
                    // removes it again.
                    temp =  new String(Base64.decodeBase64(activationEntry
                    .getBytes("ASCII")), "ASCII")+" ";
                    final String[] contentArray = temp.split("\\|");
                    // Only the even fields are read: address at 0, port at 2, vertical at 4, path
                    // at 6, maximum components at 8 and, optionally, maximum users at 10.
                    address2 = contentArray[0];
                    port2 = contentArray[2];
                    vid2 = contentArray[4];
                    path2 = contentArray[6].trim();
                    // A missing or unparsable maximum defaults to 750, and -1 means unlimited.
                    int maxComponents = NumberUtils.toInt(contentArray[8].trim(), 750);
                    // BPM-based models skip the component check; otherwise, for example, a maximum
                    // of 750 against 800 model components rejects the entry.
                    boolean componentsNotExceded = ms.isBPMBased() || maxComponents==-1 || maxComponents>=modelComponents;
                    if (path2.startsWith("/")) {
                        path2 = path2.substring(1);                        
                    }
                    // A user limit applies only to BPM-based models whose entry has at least
                    // eleven fields; each entry read overwrites the previous value.
                    maxUserCount = ms.isBPMBased() && contentArray.length>10 ? NumberUtils.toInt(contentArray[10].trim(), -1) : -1;
                    boolean usersNotExceeed = true;
                    if (maxUserCount>-1) {
                        forceCheckActivation = true;
                        if (ms.getUserCount()>maxUserCount) {
                            usersNotExceeed = false;
                        }
                    }
                    // All six conditions must hold; the first matching entry activates the
                    // application and ends the scan.
                    if (address2.equals(address) && port2.equals(port)
                        && path2.equals(path)
                        && vid2.equals(verticalId)
                        && componentsNotExceded
                        && usersNotExceeed) {
                        activated = true;
                        readActivation = false;
                        break;
                    }
                }
            }
        } catch (Throwable e) {    //NOPMD
             // do nothing
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    
    /**
     * Returns 0 unless the source has a cloudDbName custom property and a MySQL JDBC URL, and also
     * on any query failure.
     */
    private static float getStorageMb(DatabaseDataSourceModel db, ModelService ms) {
        String cloudDbName = db.getCustomProperty("cloudDbName");
        if (StringUtils.isBlank(cloudDbName)) {
            return 0;
        }
        if (db.getConnectionUrl()!=null && db.getConnectionUrl().startsWith("jdbc:mysql")) {
            Session session = null;
            try {                                              
                HibernateService hs = (HibernateService) DataSourceService.get(db.getId(), ms);          
                session = hs.getSessionFactory().openSession();
                session.beginTransaction();
                Query query = session.createSQLQuery(
                "SELECT Sum(data_length + index_length)/(1024*1024) FROM information_schema.tables where table_schema= :dbName");
                query.setParameter("dbName", cloudDbName);                                
                Object result = query.uniqueResult();
                // A non-numeric result, such as the NULL a sum over no tables gives, falls through
                // to 0; returning here skips the commit, but the finally block still closes the
                // session.
                if (result instanceof Number) {
                   return ((Number) result).floatValue();
                }
                session.getTransaction().commit();
            } catch (Throwable t) {  //NOPMD
                return 0;
            } finally {
                if (session != null) {
                    try {
                        session.close();
                    } catch (Exception e) {  //NOPMD
                        //do nothing
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Redirect page.
     * @param resp The response.
     * @param request The request.
     * @param url the URL.
     */
    public static final Route redirect(final HttpServletResponse resp,
        final HttpServletRequest request, String url) {
        try {
            // The leading slash is removed so the link in the page is relative to the current
            // path.
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            StringBuffer buf = new StringBuffer();
            Integer code = (Integer)request.getAttribute(LOCALES2_KEY);
            // With no code on the request the not-activated body is used; codes 1 to 3 select a
            // limit message, and any other code gets only the common header.
            if (code == null) {
                buf.append(new String(new byte[] {
                    60,104,116,109,108,62,60,104,101,97,100,62,60,116,105,116,108,101,62,65,112,112,108,105,
                    99,97,116,105,111,110,32,110,111,116,32,97,99,116,105,118,97,116,101,100,60,47,116,105,
                    116,108,101,62,60,47,104,101,97,100,62,60,98,111,100,121,62},"UTF-8"));
                buf.append(new String(new byte[] {
                    84,104,101,32,97,112,112,108,105,99,97,116,105,111,110,32,104,97,115,32,110,111,116,32,
                    98,101,101,110,32,60,98,62,97,99,116,105,118,97,116,101,100,60,47,98,62,44,32,99,111,
                    110,116,97,99,116,32,87,101,98,82,97,116,105,111,32,116,111,32,97,99,116,105,118,97,116,
                    101,32,105,116,46,60,98,114,47,62,60,98,114,47,62}, "UTF-8"));

            } else {
                buf.append(new String(new byte[] {
                    60,104,116,109,108,62,60,104,101,97,100,62,60,116,105,116,108,101,62,65,112,112,108,105,
                    99,97,116,105,111,110,32,108,105,109,105,116,115,32,101,120,99,101,101,100,101,100,60,47,
                    116,105,116,108,101,62,60,47,104,101,97,100,62,60,98,111,100,121,62},"UTF-8"));
                if (code.intValue() == 1) {
                    buf.append(new String(new byte[] {
                        84,104,101,32,97,112,112,108,105,99,97,116,105,111,110,32,109,97,120,105,109,117,109,
                        32,117,115,101,114,32,99,111,117,110,116,32,104,97,115,32,98,101,101,110,32,101,120,
                        99,101,101,100,101,100,46,60,98,114,47,62,60,98,114,47,62},"UTF-8"));
                } else if (code.intValue() == 2) {
                    buf.append(new String(new byte[] {
                        84,104,101,32,97,112,112,108,105,99,97,116,105,111,110,32,109,97,120,105,109,117,109,
                        32,115,116,111,114,97,103,101,32,115,105,122,101,32,104,97,115,32,98,101,101,110,32,
                        101,120,99,101,101,100,101,100,46,60,98,114,47,62,60,98,114,47,62},"UTF-8"));
                } else if (code.intValue() == 3) {
                    buf.append(new String(new byte[] {
                        65,110,32,101,120,116,101,114,110,97,108,32,87,101,98,32,83,101,114,118,105,99,101,32,
                        104,97,115,32,98,101,101,110,32,105,110,118,111,107,101,100,46,60,98,114,47,62,60,98,114,47,62},"UTF-8"));
                }
            }
            buf.append(new String(new byte[] {60,97,32,104,114,101,102,61,34},"UTF-8"));
            // The URL is HTML-escaped before it is placed inside the link's quoted attribute.
            buf.append(StringEscapeUtils.escapeHtml(url));
            buf.append(new String(new byte[] {34,62,67,111,110,116,105,110,117,101,60,47,97,62},"UTF-8"));
            buf.append(new String(new byte[] {60,47,98,111,100,121,62,60,47,104,116,109,108,62},"UTF-8"));
            resp.setContentType("text/html; charset=UTF-8");
            resp.getOutputStream().print(buf.toString());
            // Closing the stream ends the response, so nothing else can be written to it
            // afterwards.
            resp.getOutputStream().close();
        } catch (Throwable t) {  //NOPMD
            // do nothing
        }
        // Returns null in every case, including when building or writing the page fails.
        return null;
    }

    /**
     * Returns the activation request code.
     * @param request The request.
     * @return The activation request code.
     */
    public static String getActivationRequestCode(final HttpServletRequest request) {
        // Refreshes the activation state before the request code is built; the result is ignored.
        isRedirect(request);
        StringBuffer buf = new StringBuffer();
        try {
            final RTXManager rtx = WebConstants.RTX_KEY.get(request.getSession()
                .getServletContext());

            // Components and pages are summed over every model of the application, with missing or
            // non-numeric values counted as 0.
            int components = 0;
            int pages = 0;
            final RTXApplication application = (RTXApplication) rtx.getApplication();
            for (final Iterator<?> iterator = application.getModelIds().iterator(); iterator.hasNext();) {
                final RTXManager rtx2 = (RTXManager) application.getRuntimeManager((String) iterator.next());
                final Map<String, String> stats = ((ModelService) rtx2.getModelService()).getStatistics();
                components +=NumberUtils.toInt(BeanHelper.asString(stats.get("components")), 0);
                pages +=NumberUtils.toInt(BeanHelper.asString(stats.get("pages")), 0);
            }

            ModelService ms = (ModelService) rtx.getService("_model");
            buf.append(InetAddress.getLocalHost().getHostAddress());
            buf.append('|');
            buf.append(Integer.toString(request.getServerPort()));
            buf.append('|');
            buf.append(request.getContextPath());
            buf.append('|');
            buf.append(components);
            buf.append('|');
            buf.append(pages);
            buf.append('|');
            buf.append(verticalId);
            buf.append('|');
            buf.append(ms.getUserCount());
            // The checksum covers everything built so far and is then appended as a final
            // pipe-separated field.
            final String temp = buf.toString();
            final CRC16 crc = new CRC16();
            final byte[] b = temp.getBytes("ASCII");
            for (int i = 0; i < b.length; i++) {
                crc.update(b[i]);
            }
            buf.append('|');
            buf.append(crc.getValue());
        } catch (Throwable t) {    //NOPMD
            // do nothing
        }
        // On an exception, whatever part of the buffer was built is returned.
        return buf.toString();
    }

    /**
     * Bitwise CRC-16 over polynomial 0x1021 that starts at 0 and shifts each byte's bits in from
     * the low end, most significant bit first.
     */
    private static final class CRC16 {
        private int value = 0;

        public void update(final byte b) {
            // Sign extension of the byte does no harm: after each left shift only bit 8 is read,
            // which walks through the byte's bits 7 down to 0.
            int shifted = b;
            for (int i = 7; i >= 0; --i) {
                shifted <<= 1;
                final int carry = shifted >>> 8 & 0x1;
                if ((value & 0x8000) != 0) {
                    value = ((value << 1) + carry) ^ 0x1021;
                } else {
                    value = (value << 1) + carry;
                }
            }
            // Inside the loop value may grow past 16 bits; masking keeps the result in the range 0
            // to 65535.
            value = value & 0xFFFF;
        }

        public int getValue() {
            return value;
        }
    }

    public static void checkURL(final String endpointURL, final RTXManager rtx) {
        try {
            if (!valid(endpointURL)) {
                ServletContext servletContext = (ServletContext) rtx.getApplicationContext().get("SERVLET_CONTEXT");
                servletContext.setAttribute(LOCALES3_KEY, Boolean.TRUE);
            }
        } catch (Throwable e) {   //NOPMD
            //do nothing
        }
    }

    private static boolean valid(final String endpointURL) throws Exception {
        URI uri = new URI(endpointURL);
        String host = uri.getHost();
        if (!StringUtils.contains(host, "127.0.0.1") && !StringUtils.contains(host, "localhost")) {
            return false;
        }
        return true;
    }
    
}
