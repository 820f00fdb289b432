/*
 * Translates between navigation targets and path-style URL segments, and matches REST servlet
 * paths to web-service operations. computePath writes one segment per application fragment name,
 * taking values from the session context and replacing the "targetURLName" slot with the target's
 * URL name, then adds the target's decorator fragments, taking them out of the target parameters.
 * parseWebRequest reverses this: base values go into the session context and target values into
 * the request context of a NavigationContextInit. Absent values travel as "-", and trailing "-"
 * segments are dropped. parseWebServiceRequest and computeWebServiceInformation both select a port
 * from the first two path segments, then match operation keys built from the HTTP method plus
 * '|'-joined segments.
 */
package com.cyderex.web.mvc.uri;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.NavigationContextInit;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.resource.QueryStrings;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.session.CookiesHelper;
import com.cyderex.ws.rest.Method;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class URLFragmentsHelper {

    /**
     * Request attribute holding the context-relative path, without its leading slash, as
     * parseWebRequest saw it; UriBuilderFactory reads it back to rebuild a secure redirect.
     */
    protected static final String ORIGINAL_REQUEST_PATH_KEY = "com.cyderex.web.mvc.ORIGINAL_SERVLET_PATH";

    /**
     * Request attribute holding the raw query string saved by parseWebRequest alongside the path.
     */
    protected static final String ORIGINAL_QUERY_STRING_KEY = "com.cyderex.web.mvc.ORIGINAL_QUERY_STRING";

    private static final String PATH_SEP = "/";

    private URLFragmentsHelper() {
    }

    /**
     * Segments come out in the order base fragments, then target fragments. Side effect: each
     * target fragment's value is removed from targetParams, so afterwards the map holds only
     * parameters that did not go into the path. Example: base {"lang","targetURLName"} with
     * session lang set, URL name "home" and decorator fragments {"id"}. With id present this gives
     * [serialized lang, "home", serialized id]. Without id, the trailing "-" is removed, giving
     * [serialized lang, "home"].
     */
    public static String[] computePath(String targetId, ServletContext servletContext, ScopedContext sessionContext,
            Map<String, Object> targetParams) throws RTXException, EncoderException {
        RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
        ModelService ms = rtx.getModelService();
        List<String> path = new ArrayList<String>();

        // Add base URL Fragments
        String[] baseURLFragments = ms.getApplicationURLFragments();
        if (!ArrayUtils.isEmpty(baseURLFragments)) {
            for (int i = 0; i < baseURLFragments.length; i++) {
                if ("targetURLName".equals(baseURLFragments[i])) {
                    // The marker slot takes the model's URL name and falls back to the raw target
                    // id when none is mapped.
                    path.add(StringUtils.defaultIfEmpty(ms.getURLName(targetId), targetId));
                } else {
                    // Missing session values become "-" rather than being skipped, so each segment
                    // keeps the position parseWebRequest reads it from.
                    String[] values = BeanHelper.asStringArray(sessionContext.get(baseURLFragments[i]));
                    path.add(encodeValue(values));
                }
            }
        }

        // Add target URL Fragments
        DecoratorService decoratorService = rtx.getService(targetId).getAdapter(
                DecoratorService.class);
        if (decoratorService == null) {
            return removeEndingBlankFragments(path);
        }

        String[] targetURLFragments = decoratorService.getURLFragments();
        if (ArrayUtils.isEmpty(targetURLFragments)) {
            return removeEndingBlankFragments(path);
        }

        // Check base URL fragments
        if (path.isEmpty()) {
            path.add(StringUtils.defaultIfEmpty(ms.getURLName(targetId), targetId));
        }

        for (int i = 0; i < targetURLFragments.length; i++) {
            String[] values = BeanHelper.asStringArray((targetParams.remove(targetURLFragments[i])));
            path.add(encodeValue(values));
        }

        return removeEndingBlankFragments(path);
    }

    /**
     * Only trailing "-" placeholders are dropped; inner ones stay because parsing is positional.
     * Example: ["en","-","home","-","-"] becomes ["en","-","home"], and an all-"-" list becomes an
     * empty array.
     */
    private static String[] removeEndingBlankFragments(List<String> path) {
        while (!path.isEmpty() && "-".equals(path.get(path.size() - 1))) {
            path.remove(path.size() - 1);
        }

        return path.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }

    /**
     * Returns null when the path does not fit the fragment scheme: no base fragments configured, a
     * path starting "form_", no segments, no marker or too few segments, a dotted name without the
     * URL extension, or no resolvable service. Once base fragments exist, the original path and
     * query string are stored as request attributes before any of the later null returns. Cookies
     * are read only after a target is found.
     */
    public static NavigationContextInit parseWebRequest(HttpServletRequest request, ServletContext servletContext)
            throws WebException, RTXException, DecoderException {

        RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);

        ModelService ms = rtx.getModelService();
        String[] baseURLFragments = rtx.getModelService().getApplicationURLFragments();
        if (ArrayUtils.isEmpty(baseURLFragments)) {
            return null;
        }

        String requestURI = request.getRequestURI();

        // Context path and leading slash are stripped, so "/app/en/home" under context "/app"
        // becomes "en/home".
        requestURI = StringUtils.removeStart(requestURI, request.getContextPath());
        requestURI = StringUtils.removeStart(requestURI, PATH_SEP);
        request.setAttribute(ORIGINAL_REQUEST_PATH_KEY, requestURI);
        request.setAttribute(ORIGINAL_QUERY_STRING_KEY, request.getQueryString());

        if (requestURI.startsWith("form_")) {
            return null;
        }

        // StringUtils.split drops empty tokens, so "en//home" yields two segments and shifts the
        // later positions.
        String[] requestFragments = StringUtils.split(requestURI, PATH_SEP);
        if (ArrayUtils.isEmpty(requestFragments)) {
            return null;
        }
        for (int i = 0; i < requestFragments.length; i++) {
            // Removes a URL-rewritten session id suffix from each segment before any value is
            // decoded.
            requestFragments[i] = StringUtils.substringBefore(requestFragments[i], ";jsessionid");
        }

        int requestURLFragmentsSize = requestFragments.length;

        URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(servletContext);
        String urlExtension = ms.getApplicationServerModel().getUrlExt();

        int baseURLFragmentsSize, targetURLNameIndex;
        baseURLFragmentsSize = targetURLNameIndex = 0;

        String targetServiceId = null;

        // Check "urlname-only" URL
        if (requestFragments.length == 1) {
            targetServiceId = requestFragments[0];
            baseURLFragmentsSize = 1;
        } else {
            baseURLFragmentsSize = baseURLFragments.length;
            targetURLNameIndex = ArrayUtils.indexOf(baseURLFragments, "targetURLName");

            // The marker must exist in the model and fall within the request's segments.
            if (targetURLNameIndex < 0 || requestFragments.length <= targetURLNameIndex) {
                return null;
            }

            targetServiceId = requestFragments[targetURLNameIndex];
        }

        // Check service ID
        if (targetServiceId == null || (targetServiceId.indexOf(".") > 0 && !targetServiceId.endsWith(urlExtension))) {
            return null;
        }
        targetServiceId = getTargetServiceId(StringUtils.removeEnd(targetServiceId, urlExtension), ms);
        if (targetServiceId == null) {
            return null;
        }

        // Create navigation context
        NavigationContextInit navContextInit = new NavigationContextInit();
        navContextInit.setLogicPath(targetServiceId);

        // Read cookies
        CookiesHelper.readCookies(request, rtx);

        // Add base URL Fragments
        if (!ArrayUtils.isEmpty(baseURLFragments)) {
            // Only positions present in both the request and the base definition are read; the
            // marker slot and "-" values are skipped.
            int size = Math.min(requestURLFragmentsSize, baseURLFragmentsSize);
            for (int i = 0; i < size; i++) {
                Object value = decodeValue(requestFragments[i], urlCodec);
                if (value != null && i != targetURLNameIndex) {
                    navContextInit.addToSessionContext(baseURLFragments[i], value);
                }
            }
        }

        // Add target URL Fragments
        DecoratorService decoratorService = rtx.getService(targetServiceId).getAdapter(
                DecoratorService.class);
        String[] targetURLFragments = decoratorService != null ? decoratorService.getURLFragments() : null;
        if (!ArrayUtils.isEmpty(targetURLFragments)) {
            // Target values start right after the base positions, and extra segments are ignored.
            // Example: with two base fragments, target {"id"} and path "en/home/7/x", size is
            // min(4,3)=3, so index 2 becomes id and "x" is unused.
            int size = Math.min(requestURLFragmentsSize, baseURLFragmentsSize + targetURLFragments.length);
            for (int i = baseURLFragmentsSize; i < size; i++) {
                Object value = decodeValue(requestFragments[i], urlCodec);
                if (value != null) {
                    navContextInit.addToRequestContext(targetURLFragments[i - baseURLFragmentsSize], value);
                }
            }
        } else {
            return navContextInit;
        }

        return navContextInit;
    }

    /**
     * Blank names and ids that end up naming no existing service give null. A URL name maps to a
     * service id, falling back to the name itself; a site view is replaced by its home page and an
     * area by its default page before the existence check.
     */
    private static String getTargetServiceId(String targetURLName, ModelService ms) {
        if (!StringUtils.isBlank(targetURLName)) {
            String moduleId = StringUtils.defaultIfEmpty(ms.getServiceId(targetURLName), targetURLName);

            // Check SiteView
            if (ms.isSiteView(moduleId)) {
                moduleId = ms.getHomePageBySiteView(moduleId);
            }
            // Check Area
            else if (ms.isArea(moduleId)) {
                moduleId = ms.getDefaultPageByArea(moduleId);
            }

            if (ms.getManager().serviceExists(moduleId)) {
                return moduleId;
            }
        }

        return null;
    }

    /**
     * Null or a blank serialization becomes "-", the placeholder that decodeValue maps back to
     * null.
     */
    private static String encodeValue(Object value) throws EncoderException {
        if (value == null) {
            return "-";
        }

        String serializedValue = Requests.serializeValue(value);
        if (StringUtils.isBlank(serializedValue)) {
            return "-";
        }

        return serializedValue;
    }

    /**
     * Blank and "-" give null. "%20" is turned into a space before URL decoding. Literal "%2F" and
     * "%5C" left in the decoded strings then become "/" and "\". A one-element array unwraps to
     * its element and an empty array gives null. A non-array result must be a String, because it
     * is cast.
     */
    private static Object decodeValue(String value, URLCodec urlCodec) throws DecoderException {
        if (StringUtils.isBlank(value) || "-".equals(value)) {
            return null;
        }
        value = urlCodec.decode(StringUtils.replace(value, "%20", " "));
        Object objectValue = Requests.deserializeValue(value);
        if (objectValue instanceof Object[]) {
            Object[] objectArray = (Object[]) objectValue;
            if (ArrayUtils.isEmpty(objectArray)) {
                return null;
            }
            for (int i = 0; i < objectArray.length; i++) {
                if (objectArray[i] instanceof String) {
                    objectArray[i] = StringUtils.replace((String) objectArray[i], "%2F", "/");
                    objectArray[i] = StringUtils.replace((String) objectArray[i], "%5C", "\\");
                }
            }
            if (objectArray.length == 1) {
                return objectArray[0];
            }
            return objectArray;
        } else {
            objectValue = StringUtils.replace((String) objectValue, "%2F", "/");
            objectValue = StringUtils.replace((String) objectValue, "%5C", "\\");
            return objectValue;
        }
    }

    /**
     * Example: key "GET|users|{id}" and request GET "/api/v1/users/42". Segment 2 pairs with token
     * 1 "users", which is literal, so the segment is copied. Segment 3 pairs with token 2 "{id}",
     * a placeholder, so the token itself is copied and index 3 is recorded. The mask
     * "GET|users|{id}" then matches, and 42 is decoded into the first path parameter. A request
     * with more segments than the key has tokens leaves mustBeChecked false and skips that
     * operation.
     */
    public static NavigationContextInit parseWebServiceRequest(HttpServletRequest request, ServletContext servletContext)
            throws RTXException, DecoderException {

        String[] urlFragments = StringUtils.split(request.getServletPath(), PATH_SEP);
        if (urlFragments.length < 2) {
            return null;
        }

        // Find port by path
        RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);

        WSService wsService = WSService.get(rtx);
        WebServicesModel.PortModel portModel = wsService.getWebServicesModel().getPortByPath(
                urlFragments[0] + PATH_SEP + urlFragments[1]);

        if (portModel == null) {
            return null;
        }

        // Find the operation whose key matches the request method and path tokens
        List<Integer> pathParamsIndexes = null;
        WebServicesModel.OperationModel opModel = null;
        StringBuilder mask = new StringBuilder().append(request.getMethod());

        outter: for (WebServicesModel.OperationModel model : portModel.getOperations()) {

            String opKey = model.key;
            String[] opTokens = opKey.split("\\|");
            boolean mustBeChecked = true;
            pathParamsIndexes = new ArrayList<>();

            for (int i = 2; i < urlFragments.length; i++) {
                if (i < opTokens.length + 1) {
                    if (opTokens[i - 1].contains("{")) {
                        mask.append('|').append(opTokens[i - 1]);
                        pathParamsIndexes.add(new Integer(i)); // store path parameter indexes
                    } else {
                        mask.append('|').append(urlFragments[i]);
                    }
                } else {
                    mustBeChecked = false;
                }
            }
            if (mustBeChecked) {
                if (portModel.getOperationByKey(mask.toString()) != null && mustBeChecked) {
                    opModel = portModel.getOperationByKey(mask.toString());
                    break outter;
                }
                // Second try: the key's trailing placeholder is appended, so "/api/v1/users" can
                // still reach "GET|users|{id}"; the parameter is then simply absent.
                if (portModel.getOperationByKey(mask.append('|').append(opTokens[opTokens.length - 1]).toString()) != null && mustBeChecked
                        && opTokens[opTokens.length - 1].contains("{")) {
                    opModel = portModel.getOperationByKey(mask.toString());
                    break outter;
                }
            }

            // The mask is rebuilt from the method for each operation so tokens from a failed
            // candidate do not carry over.
            mask = new StringBuilder().append(request.getMethod());
        }
        if (opModel == null) {
            return null;
        }

        // Create navigation context
        NavigationContextInit navContextInit = new NavigationContextInit();
        // The logic path is the port path plus "/" plus the operation name.
        navContextInit.setLogicPath(portModel.path + PATH_SEP + opModel.name);

        // Query String parameters
        String queryString = request.getQueryString();
        URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(servletContext);
        if (!StringUtils.isBlank(queryString)) {
            Map<?, ?> queryParameters = QueryStrings.extractQueryParameters(queryString, urlCodec);
            for (Map.Entry<?, ?> entry : queryParameters.entrySet()) {
                // Query parameters are scoped by operation id, as "opId.name".
                navContextInit.addToRequestContext(opModel.id + '.' + entry.getKey(), entry.getValue());
            }
        }

        // Path Parameters
        if (!opModel.pathParameters.isEmpty() && pathParamsIndexes != null) {
            // The i-th declared path parameter takes the segment at the i-th recorded placeholder
            // position; missing positions and "-" values are skipped.
            for (int i = 0; i < opModel.pathParameters.size(); i++) {
                if (i < pathParamsIndexes.size()) {
                    int index = pathParamsIndexes.get(i);
                    if (urlFragments.length > index) {
                        Object value = decodeValue(urlFragments[index], urlCodec);
                        if (value != null) {
                            navContextInit.addToRequestContext(opModel.id + '.' + opModel.pathParameters.get(i), value);
                        }
                    }
                }
            }
        }

        return navContextInit;
    }

    /**
     * For each default HTTP method, the same key matching runs over the operations, stopping at
     * the first match for that method. Every match adds the method, the operation's request
     * headers, its response headers, and "Authorization" when the operation is protected. Returns
     * true whenever the port exists, even if no method matched; headers are only set when at least
     * one did.
     */
    public static boolean computeWebServiceInformation(HttpServletRequest request, Headers headers,
            ServletContext servletContext) throws RTXException {

        String[] urlFragments = StringUtils.split(request.getServletPath(), PATH_SEP);
        if (urlFragments.length < 2) {
            return false;
        }

        // Find port by path
        RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
        WSService wsService = WSService.get(rtx);
        WebServicesModel.PortModel portModel = wsService.getWebServicesModel().getPortByPath(
                urlFragments[0] + PATH_SEP + urlFragments[1]);

        if (portModel == null) {
            return false;
        }

        Set<Method> allowedMethods = new HashSet<>();
        Set<String> allowedHeaders = new HashSet<>();
        Set<String> exposedHeaders = new HashSet<>();
        for (Method method : Requests.DEFAULT_METHODS) {

            StringBuilder key = new StringBuilder(method.name());
            for (WebServicesModel.OperationModel opModel : portModel.getOperations()) {

                String opKey = opModel.key;
                String[] opTokens = opKey.split("\\|");
                boolean mustBeChecked = true;

                for (int i = 2; i < urlFragments.length; i++) {
                    if (i < opTokens.length + 1) {
                        if (opTokens[i - 1].contains("{")) {
                            key.append('|').append(opTokens[i - 1]);
                        } else {
                            key.append('|').append(urlFragments[i]);
                        }
                    } else {
                        mustBeChecked = false;
                    }
                }

                WebServicesModel.OperationModel operation = portModel.getOperationByKey(key.toString());
                if (operation != null && mustBeChecked) {
                    allowedMethods.add(method);
                    allowedHeaders.addAll(operation.headers);
                    for (WebServicesModel.ResponseModel response : operation.responses) {
                        exposedHeaders.addAll(response.headers);
                    }
                    if (operation.isProtected) {
                        allowedHeaders.add("Authorization");
                    }
                    break;
                }

                operation = portModel.getOperationByKey(key.append('|').append(opTokens[opTokens.length - 1]).toString());
                if (operation != null && mustBeChecked && opTokens[opTokens.length - 1].contains("{")) {
                    allowedMethods.add(method);
                    allowedHeaders.addAll(operation.headers);
                    for (WebServicesModel.ResponseModel response : operation.responses) {
                        exposedHeaders.addAll(response.headers);
                    }
                    if (operation.isProtected) {
                        allowedHeaders.add("Authorization");
                    }
                    break;
                }

                // The key is reset to the bare method name before the next operation is tried.
                key = new StringBuilder(method.name());
            }
        }

        if (!allowedMethods.isEmpty()) {
            headers.options(allowedMethods.toArray(new Method[0])).allowRequestHeaders(allowedHeaders.toArray(new String[0]))
                    .allowResponseHeaders(exposedHeaders.toArray(new String[0]));
        }

        return true;
    }
}
