/*
 * Serves and stores binary attribute values (blobs) over HTTP on one mapped path. A GET takes the
 * blob id from the third segment of the logic path, resolves it, unprotected ids directly and
 * others after an authorization-token check, and streams it, gzipped when the client accepts it. A
 * POST checks size limits and the token, resolves the target attribute and owning object from the
 * same id, and reads the body, optionally multipart or gzipped. It stores the body as the new blob
 * and returns JSON holding a freshly computed blob id. Each request runs in one transaction that
 * is rolled back on any error and then reported only as an HTTP status, and the session is always
 * invalidated.
 */
package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;
import com.cyderex.data.Beans;
import com.cyderex.data.blob.BinaryStreamBlob;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobSerializer;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.context.WebNavigationStatus;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.resource.Responses;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.util.LimitedInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

@Controller
public class BlobController extends AbstractDataController {
    
    public static final String BLOB_PATH_PREFIX = "files/download";
    public static final String BLOB_UPLOAD_PATH_PREFIX = "files/upload";
    
    /**
     * Both GET (download) and POST (upload) are mapped to this same path.
     */
    public static final String FORWARD_PATH = "blob.do";

    private static final String BLOB_NAME_PARAMETER_NAME = "name";

    private static final String BLOB_ID_FIELD_NAME = "blobId";
    
    @RequestMapping(value = FORWARD_PATH, method = RequestMethod.GET)
    public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logDebug("================== Entering Blob Retrieval Controller ==================");

        // The response is set up for binary output before any header or status is chosen.
        Responses.prepareForBinaryStream(response);

        Headers.newBuilder().accessControl(Method.GET).allowAuthorization().apply(response);

        NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
        TransactionSupport txSupport = new TransactionSupport(context);
        RTXManager rtx = getRTXManager();

        try {
            txSupport.beginTransaction();

            Blob blob = getBlob(status.getLogicPath(), request, context, rtx);

            // A missing blob or one of length 0 yields 404 with no body.
            if (blob != null && blob.getLength() > 0) {
                Headers.setContentDisposition("inline; filename=" + blob.getName(), response);
                if (blob.getName() != null) {
                    // The MIME type is looked up from the file name, retrying in lower case when
                    // the exact name has no mapping. For example "PHOTO.JPG" may fall through to
                    // "photo.jpg". With no match the Content-Type header is left as it is.
                    String mimeType = servletContext.getMimeType(blob.getName());
                    if (mimeType == null) {
                        mimeType = servletContext.getMimeType(blob.getName().toLowerCase(Locale.US));
                    }
                    if (mimeType != null) {
                        Headers.setContentType(ContentType.of(mimeType), response);
                    }
                }
                
                // Content-Length is set only for the uncompressed branch, since the gzipped size
                // is not known until streaming ends.
                if (Requests.isGZipAccepted(request)) {
                    Headers.setGZip(response);
                    serializedZippeddBlob(blob, response.getOutputStream());

                } else {
                    Headers.setContentLength(blob.getLength(), response);
                    BlobSerializer.of(blob).writeTo(response.getOutputStream());
                }

            } else {
                response.setStatus(HttpStatus.NOT_FOUND.value());
            }

            // Commit follows the full write, so the blob is read from storage inside the open
            // transaction.
            txSupport.commitTransaction();
        } catch (Throwable t) {
            txSupport.rollbackTransaction();

            // Errors are not written as a body; only the status changes, to the WebException's
            // code or 500.
            if (t instanceof WebException) {
                response.setStatus(((WebException)t).getStatusCode());
            } else {
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
            
            logError("Unable to serve BLOB resource", t);
        } finally {
            invalidateSession(request, status);
        }

        logDebug("================== Leaving Blob Retrieval Controller  ==================");
    }

    @RequestMapping(value = FORWARD_PATH, method = RequestMethod.POST)
    public void upload(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logDebug("================== Entering Blob Upload Controller ==================");
        
        Headers.newBuilder().accessControl(Method.POST)
                            .contentType(ContentType.JSON)
                            .allowAuthorization().apply(response);
        
        NavigationContext context = WebConstants.NAVIGATION_CONTEXT_KEY.get(request);
        WebNavigationStatus status = WebConstants.NAVIGATION_CONTEXT_KEY.get(request).getStatus();
        TransactionSupport txSupport = new TransactionSupport(context);
        RTXManager rtx = getRTXManager();
     
        try {
            // The declared Content-Length is checked before any transaction; -1 disables the
            // limit. With a maximum of 10485760, a request declaring 20000000 bytes is rejected
            // with 400.
            long maxUploadFileSize = rtx.getModelService().getApplicationServerModel().getMaxUploadFileSize();
            if(maxUploadFileSize > -1 && request.getContentLength() > maxUploadFileSize) {
                throw new WebException("The request size exceeds the maximum allowed upload file size").badRequest();
            }
                
            txSupport.beginTransaction();

            // An updater on the user class performs the token check and resolves the blob
            // identifier before it is replaced at the next step.
            ClassDataUpdater updater = new ClassDataUpdater(WSService.get(rtx).getUserServicesModel().getUserClass(), context, rtx);
            
            //check token
            checkAuthorizationToken(updater, request, rtx);  

            BlobIdentifier blobIdentifier = getBlobIdentifier(status.getLogicPath(), updater);
            BlobAttributeModel blobAttribute = blobIdentifier.getAttribute();

            // Reassigned to the class that owns the blob attribute; this updater writes the blob
            // and builds the response.
            updater = new ClassDataUpdater(blobAttribute.getParentClass(), context, rtx);
            Object classObject = updater.retrieveClassObjectByOid(blobIdentifier.getKey().getStringValue());
            
            InputStream is = null;
            long length = -1;
            // For gzipped bodies length stays -1 because the decompressed size is unknown.
            if (Requests.isGZip(request)) {
                // For multipart requests only the first file in the map is used; with no file the
                // request fails with 400.
                if(request instanceof DefaultMultipartHttpServletRequest) {
                    DefaultMultipartHttpServletRequest multipartRequest = (DefaultMultipartHttpServletRequest) request;
                    Map<String, MultipartFile> files = multipartRequest.getFileMap();
                    if(files.isEmpty()) {
                        throw new WebException("No file has been loaded in this multipart request").badRequest();
                    }
                    is = new GZIPInputStream(files.get(files.keySet().iterator().next()).getInputStream());
                } else {
                    is = new GZIPInputStream(request.getInputStream());
                }
                
            } else {
                if(request instanceof DefaultMultipartHttpServletRequest) {
                    DefaultMultipartHttpServletRequest multipartRequest = (DefaultMultipartHttpServletRequest) request;
                    Map<String, MultipartFile> files = multipartRequest.getFileMap();
                    if(files.isEmpty()) {
                        throw new WebException("No file has been loaded in this multipart request").badRequest();
                    }
                    is = files.get(files.keySet().iterator().next()).getInputStream();
                    length = files.get(files.keySet().iterator().next()).getSize();
                } else {
                    is = request.getInputStream();
                    // This may be -1 when the client sends no Content-Length.
                    length = request.getContentLength();
                }
            }
            // The wrapper also covers bodies without a declared length and decompressed gzip data.
            // Exceeding the limit while reading throws an IOException, which ends up as 500 rather
            // than 400.
            if (maxUploadFileSize > -1) {
                is = new LimitedInputStream(is, maxUploadFileSize) {
                    @Override
                    protected void raiseError(long pSizeMax, long pCount) throws IOException {
                        throw new IOException("The uploaded file size exceeds the maximum allowed upload file size");
                    }
                };
            }
            
            // The stream is consumed when updateAttributes stores the blob, not here.
            BinaryStreamBlob newBlob = new BinaryStreamBlob(getBlobName(request, classObject, blobAttribute), 
                                                            is, 
                                                            length);

            Map<String, Object> blobData = Maps.newHashMap();
            blobData.put(blobIdentifier.getAttribute().getId(), newBlob);
            updater.updateAttributes(classObject, blobData);

            // The response is written before commit, with an id built from the object as stored
            // after the update.
            JsonDocumentUtils.serialize(buildResponse(blobIdentifier, updater), response.getWriter());

            txSupport.commitTransaction();
        } catch (Throwable t) {
            txSupport.rollbackTransaction();

            if (t instanceof WebException) {
                response.setStatus(((WebException)t).getStatusCode());
            } else {
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
            
            logError("Unable to serve BLOB resource", t);
        } finally {
            invalidateSession(request, status);
        }

        logDebug("================== Leaving Blob Upload Controller ==================");
    }
    
    @SuppressWarnings("unchecked")
    private Blob getBlob(String logicPath, HttpServletRequest request, NavigationContext context, RTXManager rtx) throws Exception {
        // The limit of 3 keeps everything after the second slash together. For example
        // "files/download/a/b" gives tokens[2] = "a/b".
        String[] tokens = logicPath.split("/", 3);

        if (tokens.length < 3) {
            throw new IllegalArgumentException("The requested URL doesn't contain the BLOB id.");
        }
        
        // A non-null result is returned without any token check; only ids that do not resolve this
        // way need authorization.
        Blob unprotectedBlob = BlobIdentifier.getBlob(tokens[2]);
        if (unprotectedBlob != null) {
            return unprotectedBlob;
            
        } else {
            ClassModel userClass = WSService.get(rtx).getUserServicesModel().getUserClass();
            ClassDataFetcher fetcher = new ClassDataFetcher(userClass, null, context, rtx);
            
            //check token
            checkAuthorizationToken(fetcher, request, rtx);   
            
            // The identifier is resolved through the fetcher that passed the token check.
            return BlobIdentifier.of(tokens[2], fetcher).getBlob();
        }
    }

    @SuppressWarnings("unchecked")
    private BlobIdentifier getBlobIdentifier(String logicPath, ClassDataFetcher fetcher) throws Exception {
        // Same split and length rule as getBlob, but no unprotected shortcut: uploads always
        // resolve through the given fetcher.
        String[] tokens = logicPath.split("/", 3);

        if (tokens.length < 3) {
            throw new IllegalArgumentException("The requested URL doesn't contain the BLOB id.");
        }
        
        return BlobIdentifier.of(tokens[2], fetcher);
    }

    /**
     * Precedence is the "name" request parameter, then the current blob's name, then the
     * attribute's default name, then its property name. For example, with no parameter and no
     * stored blob but a default name "avatar.png", the result is "avatar.png".
     */
    private String getBlobName(HttpServletRequest request, Object classObject, BlobAttributeModel blobAttribute) throws Exception {
        String blobName = request.getParameter(BLOB_NAME_PARAMETER_NAME);
            
        if (StringUtils.isEmpty(blobName)) {
            Object oldBlob = Beans.getProperty(classObject, blobAttribute.getPropertyName());
            if (oldBlob instanceof Blob) {
                blobName = ((Blob)oldBlob).getName();
            }
        }
        
        if (StringUtils.isEmpty(blobName)) {
            blobName = blobAttribute.getBlobDefaultName();
        }
        
        if (StringUtils.isEmpty(blobName)) {
            blobName = blobAttribute.getPropertyName();
        }
        
        return blobName;
    }
    
    /**
     * The owner is re-read so the returned id reflects the blob just stored. It is encoded with
     * the current user's secret key and returned as {"blobId": ...}.
     */
    private ObjectNode buildResponse(BlobIdentifier oldBlobIdentifier, ClassDataUpdater updater) throws Exception {
        ObjectNode blobJsonId = JsonNodeFactory.instance.objectNode();
        
        //read the version with the new blob data
        Object classObject = updater.retrieveClassObjectByOid(oldBlobIdentifier.getKey().getStringValue());
        blobJsonId.put(BLOB_ID_FIELD_NAME, BlobIdentifier.of(oldBlobIdentifier.getKey(), 
                                                             oldBlobIdentifier.getAttribute(), 
                                                             (Blob)Beans.getProperty(classObject, oldBlobIdentifier.getAttribute().getPropertyName()), 
                                                             updater.getUserSecretKey())
                                                    .getId());
        
        return blobJsonId;
    }
    
    private void serializedZippeddBlob(Blob blob, OutputStream out) throws Exception {
        // The gzip stream wraps the response stream.
        GZIPOutputStream os = new GZIPOutputStream(out);
        InputStream is = blob.getInputStream();
        try {
            IOUtils.copy(is, os);
        } finally {
            // finish writes the gzip trailer without closing the response stream; the blob's input
            // stream is closed quietly even if copying fails.
            os.finish();
            IOUtils.closeQuietly(is);
        }
    }
    
    /**
     * Answers CORS preflight for both download and upload, allowing the Authorization header.
     */
    public static void handleOptionsRequest(HttpServletRequest request, HttpServletResponse response) {
        Headers.newBuilder().options(Method.GET, Method.POST).accessControl().allowAuthorization().apply(response);
    }
}
