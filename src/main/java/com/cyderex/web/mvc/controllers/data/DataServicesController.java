/*
 * Serves create, read, update and delete of domain-class objects as JSON at one path, choosing the
 * handler by HTTP method. Each handler sets response headers, begins a transaction on the
 * request's navigation context and resolves the domain class and optional object key from the
 * logic path. It then checks the authorization token and the role permission for its operation,
 * and does the work through a fetcher, creator, updater or deleter helper. On failure the
 * transaction is rolled back and the error handler writes the response, and the session is
 * invalidated in every case. Reads keep their results, checksums and deleted-id lists in a
 * per-class cache.
 */
package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.data.cache.CacheKey;
import com.cyderex.data.cache.DomainClassCache;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.odata.DefaultTokenTranslator;
import com.cyderex.data.odata.ODataQuery;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.cache.CacheService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.model.RoleModel;
import com.cyderex.rtx.ws.DataServicesModel;
import com.cyderex.rtx.ws.Operation;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class DataServicesController extends AbstractDataController {

    public static final String DATA_PATH_PREFIX = "data";

    public static final String FORWARD_PATH = "data.do";

    /**
     * Request header whose comma-separated tokens choose the read mode; the read handler only
     * checks for the OBJECT_ID_PROP token.
     */
    private static final String RETRIEVAL_POLICY_HEADER_NAME = "X-Props";

    /**
     * When this token is in the X-Props header, a GET returns only the object ids and no object
     * data. It is also passed as xProps so that the ids cache entry never shares a key with the
     * full-data entry, which passes null.
     */
    private static final String OBJECT_ID_PROP = "_OBJECT_ID";

    /**
     * Splits on commas and trims each token, so "a, b" gives "a" and "b"; empty tokens are kept,
     * so "a,,b" also gives "".
     */
    private static final Splitter HEADER_TOKEN_SPLITTER = Splitter.on(",").trimResults();

    /**
     * Cached result of one read page. It holds either the adapter's result file, when the size
     * threshold was passed, or the in-memory "data" node. The total count is kept too, so a cache
     * hit can restore the query's count without running the query again.
     */
    private static final class CachedDataObject {
        final Object resultData;
        final long totalCount;

        CachedDataObject(Object resultData, long totalCount) {

            this.resultData = resultData;
            this.totalCount = totalCount;
        }
    }

    public DataServicesController() {
        super();
    }

    /**
     * Handles GET. Resolves the class and optional OID, checks access, builds an OData query from
     * the filter, page, pageSize and sort parameters, and answers from the cache or the fetcher.
     * The X-Props header chooses between an id-only answer and full data with delete history and
     * checksum. The transaction is committed only after the body is written.
     */
    @RequestMapping(value = FORWARD_PATH, method = { RequestMethod.GET })
    public void retrieveData(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Start time, used only for the elapsed milliseconds in the closing debug log.
        long startTime = System.currentTimeMillis();

        logDebug(
                "================== Entering Data Retrieval Controller ==================");

        // X-Props is listed as an allowed request header so that cross-origin clients may send the
        // retrieval policy.
        Headers.newBuilder().accessControl(Method.GET).contentType(ContentType.JSON)
                .allowAuthorization().allowRequestHeaders(RETRIEVAL_POLICY_HEADER_NAME)
                .apply(response);

        NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();

        TransactionSupport txSupport = new TransactionSupport(context);
        RTXManager rtx = getRTXManager();
        try {
            DataServicesModel dataServicesModel =
                    WSService.get(rtx).getDataServicesModel();

            txSupport.beginTransaction();

            ImmutablePair<ClassModel, String> classAndKey =
                    getClassAndKey(status.getLogicPath());

            // The delta timestamp goes to the fetcher and into every cache key, so reads with
            // different deltas are cached apart.
            Timestamp delta = getDelta(request);

            ClassDataFetcher fetcher =
                    new ClassDataFetcher(classAndKey.first, delta, context, rtx);

            // The token is checked before the roles are read from the fetcher's user, and those
            // roles then drive the permission check and the cache keys.
            checkAuthorizationToken(fetcher, request, rtx);

            List<RoleModel> roles = fetcher.getUser().getRoles();

            checkOperationAllowed(rtx, Operation.READ, classAndKey.first, roles);

            // Captured before any data is fetched, and sent in both read modes.
            String timestamp = getServerTimestampStr(System.currentTimeMillis());

            JsonResultAdapter resultAdapter = new JsonResultAdapter(classAndKey.first,
                    rtx.getModelService().getDomainModel());

            DomainClassCache domainClassCache =
                    CacheService.get(rtx).getCacheProvider().getCache(classAndKey.first);

            String filter = request.getParameter("filter");
            // A missing or non-numeric page gives 0.
            int page = NumberUtils.toInt(request.getParameter("page"), 0);
            int defaultPageSize = rtx.getConfiguration().getIntProperty("defaultPageSize",
                    500);
            // A requested page size cannot exceed the configured default. With a default of 500,
            // pageSize=1000 gives 500, pageSize=50 gives 50, and a missing or non-numeric value
            // gives 500.
            int pageSize = Math.min(defaultPageSize,
                    NumberUtils.toInt(request.getParameter("pageSize"), defaultPageSize));
            String sort = request.getParameter("sort");

            ODataQuery oDataQuery = createQuery(classAndKey.first, filter, page,
                    pageSize, sort, rtx);

            Set<String> retrievalPolicies =
                    readHeaderTokens(request, RETRIEVAL_POLICY_HEADER_NAME);

            // Id-only mode. A cached id array is reused. On a miss the ids are fetched, and the
            // array the adapter now holds is stored, so later hits get the same array.
            if (retrievalPolicies.contains(OBJECT_ID_PROP)) {
                CacheKey allObjectIdsKey = computeCacheKey("dataCache", classAndKey,
                        roles, fetcher, delta, OBJECT_ID_PROP, dataServicesModel, sort,
                        filter, page, pageSize);

                ArrayNode allObjectIds =
                        (ArrayNode) domainClassCache.get(allObjectIdsKey);

                if (allObjectIds != null) {
                    resultAdapter.setAllObjectOids(allObjectIds, oDataQuery);
                } else {
                    resultAdapter.setAllObjectOids(
                            fetcher.retrieveAllObjectIds(dataServicesModel, roles),
                            oDataQuery);
                    domainClassCache.put(allObjectIdsKey,
                            resultAdapter.getAllObjectOids());
                }

                resultAdapter.setTimestamp(timestamp);
            } else {
                // The three keys differ only in cache name, so data, deleted ids and checksum are
                // cached under matching parameters.
                CacheKey dataCacheKey = computeCacheKey("dataCache", classAndKey, roles,
                        fetcher, delta, null, dataServicesModel, sort, filter, page,
                        pageSize);

                CacheKey deletedObjectsCacheKey = computeCacheKey(
                        "deletedObjectIdsCache", classAndKey, roles, fetcher, delta, null,
                        dataServicesModel, sort, filter, page, pageSize);

                CacheKey checksumsCacheKey = computeCacheKey("checksumsCache",
                        classAndKey, roles, fetcher, delta, null, dataServicesModel, sort,
                        filter, page, pageSize);

                // Deleted ids and the checksum are looked up on their own. On a miss they are
                // recomputed, but they are only written back together with the data entry below.
                List<String> deletedObjectIds =
                        (List<String>) domainClassCache.get(deletedObjectsCacheKey);
                if (deletedObjectIds == null) {
                    deletedObjectIds = fetcher.retrieveDeletedObjectIds();
                }

                Integer checksum = (Integer) domainClassCache.get(checksumsCacheKey);
                if (checksum == null) {
                    checksum = fetcher.computeObjectsChecksum(dataServicesModel, roles,
                            delta);
                }

                CachedDataObject cachedDataObject =
                        (CachedDataObject) domainClassCache.get(dataCacheKey);
                if (cachedDataObject == null) {

                    ResultIterator<Object[]> resultIterator = null;

                    // Runs only on a data-cache miss, with the OID as the key. A null OID makes
                    // this a listing query.
                    resultIterator = fetcher.retrieveObjects(classAndKey.second,
                            Operation.READ, oDataQuery);

                    // When an OID was given but nothing matched, the answer is 404. A listing with
                    // no OID and no rows is returned as empty data.
                    if (!StringUtils.isEmpty(classAndKey.second)
                            && !resultIterator.hasNext()) {
                        throw new WebException("No data identified by the provided OID found")
                                .notFound();
                    }

                    // Class-only key, with no object id set, used for the main data and for the
                    // association lookup.
                    ClassKey tempClassKey = ClassKey.of(classAndKey.first);

                    resultAdapter.setData(resultIterator, classAndKey.second, tempClassKey,
                            oDataQuery);
                    resultAdapter.updateAssociationsData(
                            fetcher.getAssociations(tempClassKey, dataServicesModel,
                                    Operation.READ, oDataQuery),
                            tempClassKey);

                    // Past the threshold the adapter's result file is cached instead of the
                    // in-memory node. Otherwise only the "data" child of the container object is
                    // kept.
                    if (resultAdapter.isThresholdPassed()) {
                        cachedDataObject = new CachedDataObject(
                                resultAdapter.getResultFile(), oDataQuery.getTotalCount());
                    } else {
                        cachedDataObject =
                                new CachedDataObject(resultAdapter.getContainerObject()
                                        .get("data"), oDataQuery.getTotalCount());
                    }

                    // All three entries are stored on the same miss, so a later hit on the data
                    // key usually finds the checksum and deleted ids as well.
                    domainClassCache.put(dataCacheKey, cachedDataObject);
                    domainClassCache.put(checksumsCacheKey, checksum);
                    domainClassCache.put(deletedObjectsCacheKey, deletedObjectIds);
                } else {
                    // Cache hit. The stored total count is put back on the query so that
                    // setQueryMetadata reports the same count as the first read.
                    resultAdapter.setData(cachedDataObject.resultData);
                    oDataQuery.setTotalCount(cachedDataObject.totalCount);
                }

                resultAdapter.setQueryMetadata(oDataQuery);

                resultAdapter.setDeleteHistory(deletedObjectIds);

                resultAdapter.setChecksum(checksum);

                resultAdapter.setTimestamp(timestamp);
            }

            boolean gzip = Requests.isGZipAccepted(request);
            if (gzip) {
                Headers.setGZip(response);
            }

            // The body is gzip-compressed only if the client accepts it, and the user's secret key
            // is handed to the adapter for the write.
            resultAdapter.write(response.getOutputStream(), gzip,
                    fetcher.getUserSecretKey());

            txSupport.commitTransaction();
        } catch (WebException e) {
            txSupport.rollbackTransaction();
            handleDataException(e, request, response);
        } catch (Throwable e) {
            txSupport.rollbackTransaction();
            handleDataException(new RTXException("Unable to retrieve data", e), request,
                    response);
        } finally {
            // Runs after the handler whether it succeeded or failed.
            invalidateSession(request, status);
        }

        logDebug(String.format("================== Leaving Data Retrieval "
                + "Controller (%s ms) ==================",
                System.currentTimeMillis() - startTime));
    }

    /**
     * Handles POST. It creates the object from the JSON body and reads it back under the CREATE
     * operation's restrictions. It commits, then answers 201 with the object's details and
     * associations.
     */
    @RequestMapping(value = FORWARD_PATH, method = { RequestMethod.POST })
    public void createData(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        logDebug("================== Entering Data Creation Controller "
                + "==================");

        Headers.newBuilder().accessControl(Method.POST).contentType(ContentType.JSON)
                .allowAuthorization().apply(response);

        NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();

        TransactionSupport txSupport = new TransactionSupport(context);
        RTXManager rtx = getRTXManager();
        try {

            txSupport.beginTransaction();

            ImmutablePair<ClassModel, String> classAndKey =
                    getClassAndKey(status.getLogicPath());

            ClassDataCreator creator =
                    new ClassDataCreator(classAndKey.first, context, rtx);

            // The token is checked before the JSON content check. The update handler runs these
            // two in the opposite order.
            checkAuthorizationToken(creator, request, rtx);

            checkJsonRequest(request);

            List<RoleModel> roles = creator.getUser().getRoles();

            checkOperationAllowed(rtx, Operation.CREATE, classAndKey.first, roles);

            ObjectNode jsonDoc = parseJsonRequest(request);

            // The returned key identifies the new object, and its string value is used to read the
            // object back.
            ClassKey classKey = creator.create(jsonDoc, true);

            ResultIterator<Object[]> resultIterator = creator.retrieveObjects(
                    classKey.getStringValue(), Operation.CREATE, null);

            DataServicesModel dataServicesModel =
                    WSService.get(rtx).getDataServicesModel();

            JsonResultAdapter resultAdapter = new JsonResultAdapter(classAndKey.first,
                    rtx.getModelService().getDomainModel());

            // If the user's CREATE restrictions hide the new object, this throw is caught by one
            // of the branches below, and both roll back, so the insert is undone.
            if (!resultIterator.hasNext()) {
                throw new WebSecurityException(
                        "The created object violates the user's restricions").badRequest();
            }
            String timestamp = getServerTimestampStr(System.currentTimeMillis());

            resultAdapter.setTimestamp(timestamp);

            // Details are built from the re-read row, the key, the submitted document and the same
            // timestamp that was set above.
            resultAdapter.setDetails(resultIterator, classKey, jsonDoc, timestamp);

            resultAdapter.updateAssociationsData(creator.getAssociations(classKey,
                    dataServicesModel, Operation.CREATE, null), classKey);

            // The commit comes before the 201 status and the body write, unlike the read handler,
            // which commits after writing.
            txSupport.commitTransaction();

            response.setStatus(HttpServletResponse.SC_CREATED);

            boolean gzip = Requests.isGZipAccepted(request);
            if (gzip) {
                Headers.setGZip(response);
            }
            resultAdapter.write(response.getOutputStream(), gzip,
                    creator.getUserSecretKey());
        } catch (WebException e) {
            txSupport.rollbackTransaction();
            handleDataException(e, request, response);
        } catch (Throwable e) {
            txSupport.rollbackTransaction();
            // indexOfThrowable matches the exact ValidationException class anywhere in the cause
            // chain. Such failures go to the validation handler instead of being wrapped in an
            // RTXException.
            if (ExceptionUtils.indexOfThrowable(e, ValidationException.class) > -1) {
                handleValidationException(e, request, response);
            } else {
                handleDataException(new RTXException("Unable to create data", e), request,
                        response);
            }
        } finally {
            invalidateSession(request, status);
        }
        logDebug("================== Leaving Data Creation Controller "
                + "==================");
    }

    /**
     * Handles PUT. It needs an OID, loads the object, applies the JSON body, then reads the object
     * back under the UPDATE restrictions to build the response.
     */
    @RequestMapping(value = FORWARD_PATH, method = { RequestMethod.PUT })
    public void updateData(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        logDebug("================== Entering Data Updating Controller "
                + "==================");

        Headers.newBuilder().accessControl(Method.PUT).contentType(ContentType.JSON)
                .allowAuthorization().apply(response);

        NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();

        TransactionSupport txSupport = new TransactionSupport(context);
        RTXManager rtx = getRTXManager();
        try {

            txSupport.beginTransaction();

            ImmutablePair<ClassModel, String> classAndKey =
                    getClassAndKey(status.getLogicPath());

            ClassDataUpdater updater =
                    new ClassDataUpdater(classAndKey.first, context, rtx);

            checkJsonRequest(request);

            checkAuthorizationToken(updater, request, rtx);

            List<RoleModel> roles = updater.getUser().getRoles();

            checkOperationAllowed(rtx, Operation.UPDATE, classAndKey.first, roles);

            ObjectNode jsonDoc = parseJsonRequest(request);

            Object classBean;
            // The OID is null both when the path has no third segment and when that segment is the
            // literal "null". Either case gives 400.
            if (classAndKey.second != null) {
                classBean = updater.retrieveClassObjectByOid(classAndKey.second);
                if (classBean == null) {
                    throw new WebException("No data identified by the provided OID found")
                            .notFound();
                }
            } else {
                throw new WebException(
                        "The OID of the object to be updated has not been provided")
                                .badRequest();
            }

            // The change is applied inside the open transaction, so a failure after this point
            // still rolls it back.
            updater.update(classBean, jsonDoc);

            DataServicesModel dataServicesModel =
                    WSService.get(rtx).getDataServicesModel();

            JsonResultAdapter resultAdapter = new JsonResultAdapter(classAndKey.first,
                    rtx.getModelService().getDomainModel());

            ResultIterator<Object[]> resultIterator = updater
                    .retrieveObjects(classAndKey.second, Operation.UPDATE, null);
            ClassKey classKey = ClassKey.of(classAndKey.first).set(classAndKey.second);

            // An empty re-read has two causes. If the object no longer loads at all it is a 404.
            // If it loads but is hidden by the user's restrictions, the throw rolls back the
            // update and returns 400.
            if (!resultIterator.hasNext()) {

                if (updater.retrieveClassObject(classAndKey.first, classKey) == null) {
                    throw new WebException("No data identified by the provided OID found")
                            .notFound();
                }
                throw new WebSecurityException(
                        "The updated object violates the user's restricions").badRequest();
            }

            String timestamp = getServerTimestampStr(System.currentTimeMillis());

            resultAdapter.setTimestamp(timestamp);

            resultAdapter.setDetails(resultIterator, classKey, jsonDoc, timestamp);

            resultAdapter.updateAssociationsData(updater.getAssociations(classKey,
                    dataServicesModel, Operation.UPDATE, null), classKey);

            txSupport.commitTransaction();

            boolean gzip = Requests.isGZipAccepted(request);
            if (gzip) {
                Headers.setGZip(response);
            }

            resultAdapter.write(response.getOutputStream(), gzip,
                    updater.getUserSecretKey());
        } catch (WebException e) {
            txSupport.rollbackTransaction();
            handleDataException(e, request, response);
        } catch (Throwable e) {
            txSupport.rollbackTransaction();
            if (ExceptionUtils.indexOfThrowable(e, ValidationException.class) > -1) {
                handleValidationException(e, request, response);
            } else {
                handleDataException(new RTXException("Unable to update data", e), request,
                        response);
            }
        } finally {
            invalidateSession(request, status);
        }

        logDebug("================== Leaving Data Updating Controller "
                + "==================");
    }

    /**
     * Handles DELETE. It checks that the object is visible to the user, deletes it by OID, commits
     * and answers 204 with no body.
     */
    @RequestMapping(value = FORWARD_PATH, method = { RequestMethod.DELETE })
    public void deleteData(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        logDebug("================== Entering Data Deletion Controller "
                + "==================");

        Headers.newBuilder().accessControl(Method.DELETE)
                .contentType(ContentType.NO_CONTENT).allowAuthorization().apply(response);

        NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();

        TransactionSupport txSupport = new TransactionSupport(context);
        RTXManager rtx = getRTXManager();
        try {

            txSupport.beginTransaction();

            ImmutablePair<ClassModel, String> classAndKey =
                    getClassAndKey(status.getLogicPath());

            ClassDataDeleter deleter =
                    new ClassDataDeleter(classAndKey.first, context, rtx);

            checkAuthorizationToken(deleter, request, rtx);

            List<RoleModel> roles = deleter.getUser().getRoles();

            checkOperationAllowed(rtx, Operation.DELETE, classAndKey.first, roles);

            if (classAndKey.second != null) {
                // Visibility is checked before deleting. Missing objects give 404, objects that
                // exist but are hidden give 400, and no OID gives 400.
                ResultIterator<Object[]> resultIterator =
                        deleter.retrieveObjects(classAndKey.second, Operation.READ, null);

                if (!resultIterator.hasNext()) {
                    ClassKey classKey = ClassKey.of(classAndKey.first)
                            .set(classAndKey.second);
                    if (deleter.retrieveClassObject(classAndKey.first,
                            classKey) == null) {
                        throw new WebException(
                                "No data identified by the provided OID found").notFound();
                    }
                    throw new WebSecurityException(
                            "The updated object violates the user's restricions")
                                    .badRequest();
                }
            } else {
                throw new WebException(
                        "The OID of the object to be deleted has not been provided")
                                .badRequest();
            }

            // The count of deleted rows is checked, so a delete that matched nothing after the
            // visibility check still gives 404 and rolls back.
            int deletedObjects = deleter.delete(classAndKey.second);

            if (deletedObjects == 0) {
                throw new WebException("No data identified by the provided OID found")
                        .notFound();
            }
            txSupport.commitTransaction();

            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } catch (WebException e) {
            txSupport.rollbackTransaction();
            handleDataException(e, request, response);
        } catch (Throwable e) {
            txSupport.rollbackTransaction();
            if (ExceptionUtils.indexOfThrowable(e, ValidationException.class) > -1) {
                handleValidationException(e, request, response);
            } else {
                handleDataException(new RTXException("Unable to delete data", e), request,
                        response);
            }
        } finally {
            invalidateSession(request, status);
        }

        logDebug("================== Leaving Data Deletion Controller "
                + "==================");
    }

    /**
     * Returns an immutable empty set when the header is absent or empty. Otherwise it returns a
     * new mutable set, in which repeated tokens collapse; "_OBJECT_ID, x" gives "_OBJECT_ID" and
     * "x".
     */
    private Set<String>
            readHeaderTokens(HttpServletRequest request, String headerName) {
        String headerValue = request.getHeader(headerName);
        if (!Strings.isNullOrEmpty(headerValue)) {
            return Sets.newHashSet(HEADER_TOKEN_SPLITTER.split(headerValue));
        }
        return ImmutableSet.<String> of();
    }

    /**
     * Splits the logic path on "/", so a leading slash makes the first token empty. "/Customer/42"
     * gives class Customer with key "42", "/Customer" gives key null, and any segments after the
     * third are ignored. Since split drops trailing empty strings, "/Customer/" has two tokens and
     * gives key null.
     */
    private ImmutablePair<ClassModel, String> getClassAndKey(String logicPath)
            throws Exception {

        String[] tokens = logicPath.split("/");

        ClassModel classModel = null;
        String key = null;

        // A path such as "/" splits into no tokens and fails here. That is an
        // IllegalArgumentException, so the handlers wrap it in an RTXException.
        if (tokens.length < 2) {
            throw new IllegalArgumentException("Neither the domain-class name nor "
                    + "the object oid has been specified");
        }

        // Classes are matched by the simple name of the bean class, and the first match in model
        // order wins.
        for (ClassModel candidate : getRTXManager().getModelService().getDomainModel()
                .getClassModels()) {
            if (candidate.getBeanClass().getSimpleName().equals(tokens[1])) {
                classModel = candidate;
                break;
            }
        }

        if (classModel == null) {
            throw new WebException(new StringBuilder().append("Invalid domain-class ")
                    .append("identifier '").append(tokens[1]).append("'").toString())
                            .badRequest();
        }

        if (tokens.length > 2) {

            key = tokens[2].equals("null") ? null : tokens[2];
        }

        return ImmutablePair.of(classModel, key);
    }

    /**
     * Throws a 403 WebSecurityException naming the operation and class unless the data-services
     * model allows the operation for at least one of the given roles, as that model decides.
     */
    private void checkOperationAllowed(RTXManager rtx, Operation operation,
            ClassModel classModel, List<RoleModel> roles) throws Exception {

        WSService wsService = WSService.get(rtx);

        boolean operationAllowed = false;

        DataServicesModel dataServicesModel = wsService.getDataServicesModel();

        if (dataServicesModel.isOperationAllowed(classModel, roles, operation)) {
            operationAllowed = true;
        }

        if (!operationAllowed) {
            throw new WebSecurityException(new StringBuilder().append("The ")
                    .append(operation).append(" operation is not allowed on ")
                    .append("class '").append(classModel.getNameAndId()).append("'")
                    .toString()).statusCode(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    /**
     * Builds a key from the cache name, class id, object id, X-Props marker, sort, filter, paging
     * and delta.
     */
    private CacheKey computeCacheKey(String cacheName,
            ImmutablePair<ClassModel, String> classAndKey, List<RoleModel> roleModels,
            ClassDataFetcher fetcher, Timestamp delta, String xProps,
            DataServicesModel dsModel, String sort, String filter, int page, int pageSize)
            throws Exception {

        // The user oid is part of the key only when a role-specific READ query applies or the
        // class has blob attributes. Otherwise users with matching parameters share one cache
        // entry.
        boolean includeUserOid = dsModel.getQuery(classAndKey.first, roleModels,
                Operation.READ) != null || !classAndKey.first.getBlobAttributes().isEmpty();

        return CacheKey.CacheKeyBuilder.newInstance().cacheName(cacheName)
                .domainClassId(classAndKey.first.getId())
                .userId(includeUserOid ? fetcher.getUserOid() : null)
                .objectId(classAndKey.second).xProps(xProps).sort(sort).filter(filter)
                .page(page).pageSize(pageSize).delta(delta).build();
    }

    /**
     * Static, so it can be called without a controller instance. It answers CORS preflight
     * requests and allows the Authorization and X-Props headers.
     */
    public static void handleOptionsRequest(HttpServletRequest request,
            HttpServletResponse response) {
        Headers.newBuilder().options().allowAuthorization()
                .allowRequestHeaders(RETRIEVAL_POLICY_HEADER_NAME).accessControl()
                .apply(response);
    }

    /**
     * The query is bound to the class id, and a DefaultTokenTranslator for that class translates
     * the filter and sort tokens. The rtx argument is not read.
     */
    private ODataQuery createQuery(ClassModel classModel, String filter, int page,
            int pageSize, String sort, RTXManager rtx) throws Exception {

        return ODataQuery.ApiQueryBuilder.newInstance().filter(filter).page(page)
                .pageSize(pageSize).sorting(sort)
                .domainClassIdentifier(classModel.getId())
                .tokenTranslator(new DefaultTokenTranslator(classModel)).build();
    }
}
