package com.cyderex.web.mvc.exceptions;

import com.cyderex.rtx.ErrorHints;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.web.mvc.WebConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.HibernateException;
import org.hibernate.QueryException;

/**
 * Interprets the error attached to an HTTP request, providing its message,
 * origin, details and suggested fixes.
 */
public final class ErrorInterpreter {

    /**
     * Escaping applied by the getters. TEXT leaves strings unchanged.
     */
    public enum Format {
        XML, HTML, TEXT 
    };

    private final HttpServletRequest request;
    private final Throwable exception;
    private final String message;
    private final String occurred;
    private final List<String> details;
    private final List<String> fixes;

    /**
     * @param request the HTTP Servlet request.
     */
    public ErrorInterpreter(HttpServletRequest request) {
        this.request = request;
        // The exception is read only in development mode. Otherwise message is "", occurred is
        // null, and details and fixes are empty.
        this.exception = isDevelopmentMode() ? extractException() : null;
        // The message must be computed before the details, because computeDetails compares against
        // it.
        this.message = computeMessage();
        this.occurred = computeOccurred();
        this.details = computeDetails();
        this.fixes = Collections.unmodifiableList(computeFixes());
    }

    private static boolean isDevelopmentMode() {
        RTXManager rtx = ThreadLocalContext.getRTXManager();
        if (rtx != null && rtx.getConfiguration().isDevelopmentMode()) {
            return true;
        }
        return false;
    }

    private Throwable extractException() {
        // Sources are tried in order: the WebConstants key, the servlet error attribute, then the
        // JSP exception attribute.
        Throwable exc = WebConstants.EXCEPTION_KEY.get(request);
        if (exc == null) {
            exc = (Throwable) request.getAttribute("javax.servlet.error.exception");
        }
        if (exc == null) {
            exc = (Throwable) request.getAttribute("javax.servlet.jsp.jspException");
        }
        // Unwraps nested ServletException root causes. The self-reference check stops a cause that
        // points at itself from looping forever.
        while (exc instanceof ServletException
                && ((ServletException) exc).getRootCause() != null
                && ((ServletException) exc).getRootCause() != exc) {
            exc = ((ServletException) exc).getRootCause();
        }
        return exc;
    }

    private String computeMessage() {
        if (exception != null) {
            Throwable exc = exception;
            // The message comes from the innermost cause, the last in the throwable list. If that
            // has no message, its class name is used instead.
            List<?> list = ExceptionUtils.getThrowableList(exception);
            if (!list.isEmpty()) {
                exc = (Throwable) list.get(list.size() - 1);
            }
            if (exc != null) {
                String msg = exc.getLocalizedMessage();
                if (StringUtils.isEmpty(msg)) {
                    msg = exc.getClass().getName();
                }
                return msg;
            }
        }
        return "";
    }

    /**
     * The loop does not stop at the first match, so the innermost RTXException with a service
     * wins. The result looks like "save [Command]".
     */
    private String computeOccurred() {
        String occurred = null;
        for (Iterator<?> i = ExceptionUtils.getThrowableList(exception).iterator(); i
                .hasNext();) {
            Throwable exc = (Throwable) i.next();
            if (exc instanceof RTXException) {
                Service service = ((RTXException) exc).getService();
                if (service != null) {
                    String className = service.getClass().getName();
                    className = StringUtils.substringAfterLast(className, ".");
                    // Strips the suffix that Javassist appends to enhanced class names
                    // Command_$$_javassist_0 --> Command
                    className = StringUtils.substringBeforeLast(className, "_$$_javassist_");
                    occurred = new StringBuilder(String.valueOf(
                            service.getId())).append(" [").append(className).append(
                            "]").toString();
                }
            }
        }
        return occurred;
    }

    // always return an empty list if not development mode
    private List<String> computeDetails() {
        List<String> details = new ArrayList<String>();
        if (exception != null) {
            for (Iterator<?> i = ExceptionUtils.getThrowableList(exception).iterator(); i
                    .hasNext();) {
                String msg = ((Throwable) i.next()).getLocalizedMessage();
                // Skips empty messages and messages equal to the one just added, such as a wrapper
                // repeating its cause. Only adjacent repeats are removed.
                if (!StringUtils.isEmpty(msg) && (details.isEmpty() || !msg.equals(details.get(details.size() - 1)))) {
                    details.add(msg);
                }
            }
        }
        // A single detail identical to the message adds nothing, so it is dropped.
        if (details.size() == 1 && details.get(0).equals(message)) {
            details.clear();
        }
        return details;
    }

    // always return an empty list if not development mode
    @SuppressWarnings("deprecation")
    private List<String> computeFixes() {
        List<String> fixes = new ArrayList<String>();
        // Hints carried by exceptions in the chain come first, then the canned fixes below.
        for (ErrorHints exc : this.<ErrorHints> getExceptions(ErrorHints.class)) {
            fixes.addAll(exc.getHints());
        }
        // QueryException is a HibernateException, so it must be tested before the broader branch.
        if (hasException(QueryException.class)) {
            fixes
                    .add("Run the 'Find Model Problems' command on the "
                            + "accessed page/operation");
            fixes.add("Run the 'Generate Selection' command on the "
                    + "accessed page/operation");
        } else if (hasException(HibernateException.class)) {
            if (hasException(SQLException.class)) {
                fixes
                        .add("Refresh the database(s) and run the 'Find Model "
                                + "Problems' command on the data model");
                fixes.add("Check the database Runtime properties (if defined)");
                fixes.add("Run the 'Generate Selection' command on the "
                        + "accessed page/operation");
            } else {
                fixes.add("Run the 'Find Model Problems' command on the "
                        + "data model");
                fixes
                        .add("Run the 'Generate Selection' command on the "
                                + "data model");
            }
        } else if (hasException(StackOverflowError.class) && ExceptionUtils.getFullStackTrace(
                exception).indexOf("org.hibernate.util.StringHelper.replace") != -1) {
            fixes.add("Check the runtime log for a component receiving too "
                    + "many parameters, thus leading "
                    + "to a very long SQL query");
        }
        return fixes;
    }

    private boolean hasException(Class<? extends Throwable> excClass) {
        for (Iterator<?> i = ExceptionUtils.getThrowableList(exception).iterator(); i
                .hasNext();) {
            Throwable exc = (Throwable) i.next();
            // Subclasses match as well, because of isAssignableFrom.
            if (excClass.isAssignableFrom(exc.getClass())) {
                return true;
            }
        }
        return false;
    }

    private <T> List<T> getExceptions(Class<T> excClass) {
        List<T> excs = new ArrayList<T>();
        for (Iterator<?> i = ExceptionUtils.getThrowableList(exception).iterator(); i
                .hasNext();) {
            Throwable exc = (Throwable) i.next();
            if (excClass.isAssignableFrom(exc.getClass())) {
                excs.add((T) exc);
            }
        }
        return excs;
    }

    /**
     * Returns true if the exception message is available.
     */
    public boolean hasMessage() {
        return !StringUtils.isEmpty(message);
    }

    /**
     * Returns the exception message.
     * 
     * @param format the format in which the message should be returned.
     * @return the exception message.
     */
    public String getMessage(Format format) {
        return format(message, format);
    }

    /**
     * Returns true if the origin of this exception has been identified.
     */
    public boolean hasOccurred() {
        return !StringUtils.isEmpty(occurred);
    }

    /**
     * Returns the identifier of the exception occurrence.
     */
    public String getOccurred() {
        return occurred;
    }

    /**
     * Returns true if details are available.
     */
    public boolean hasDetails() {
        return !details.isEmpty();
    }

    /**
     * Returns details about the exception.
     * 
     * @param format the format in which the details should be returned.
     * @return a list of details.
     */
    public List<String> getDetails(Format format) {
        return format(details, format);
    }

    /**
     * Returns true if there are suggested fixes for this exception. If there
     * are, and supposing exception details are available, you should first try
     * the suggested fixes before analyzing the exception details.
     */
    public boolean hasFixes() {
        return !fixes.isEmpty();
    }

    /**
     * Returns suggested fixes for this exception.
     * 
     * @param format the format in which the fixes should be returned.
     * @return a list of fixes.
     */
    public List<String> getFixes(Format format) {
        return format(fixes, format);
    }

    /**
     * Returns true if the exception stack trace is available.
     */
    public boolean hasExceptionStackTrace() {
        if (exception != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the exception stack trace.
     * 
     * @param format the format in which the trace should be returned.
     * @return the exception stack trace.
     */
    public String getExceptionStackTrace(Format format) {
        return format(ExceptionUtils.getFullStackTrace(exception), format);
    }

    private String format(String s, Format format) {
        if (Format.XML == format) {
            // escapeXml emits &apos;, which HTML does not define. The numeric form &#39; keeps the
            // output usable in both XML and HTML.
            return StringUtils.replace(StringEscapeUtils.escapeXml(s), "&apos;", "&#39;");
        } else if (Format.HTML == format) {
            return StringEscapeUtils.escapeHtml(s);
        } else {
            return s;
        }
    }

    private List<String> format(List<String> strs, Format format) {
        // For TEXT, the stored list itself is returned, not a copy.
        if (Format.XML != format && Format.HTML != format) {
            return strs;
        }
        List<String> formatted = new ArrayList<String>(strs.size());
        for (String str : strs) {
            formatted.add(format(str, format));
        }
        return formatted;
    }

}
