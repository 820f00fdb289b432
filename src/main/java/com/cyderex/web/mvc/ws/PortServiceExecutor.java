package com.cyderex.web.mvc.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.actions.ActionResultBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationContextKey;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.resource.BlobWithCid;
import com.cyderex.rtx.resource.MultipartHelper;
import com.cyderex.rtx.security.UserIdentity;
import com.cyderex.rtx.ws.PortService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.dom4j.Branch;

/**
 * The PortServiceExecutor represents a port service execution and stores
 * request and response attachments and response document.
 */
public abstract class PortServiceExecutor {

  /**
   * The request portService executor key
   */
  public static final NavigationContextKey<PortServiceExecutor> KEY = new NavigationContextKey<PortServiceExecutor>(
      "com.cyderex.web.mvc.PORT_SERVICE_EXECUTOR", PortServiceExecutor.class,
      Scope.REQUEST);

  /**
   * The current navigation context used to handle the port service execution
   */
  protected final NavigationContext context;

  /**
   * The RTX manager
   */
  protected final RTXManager rtx;

  private WebServicesModel.PortModel portModel;
  private WebServicesModel.OperationModel operationModel;
  private Object responseDocument;
  private ContentType responseContentType;
  /**
   * Minus one marks the code as unset; serializeResponse sends 200 when no code above zero has
   * been set.
   */
  private int responseStatusCode = -1;
  private boolean gzipResponse;

  /**
   * The request attachments
   */
  protected final List<BlobWithCid> requestAttachments = new ArrayList<BlobWithCid>();

  /**
   * The response attachments
   */
  protected final List<BlobWithCid> responseAttachments = new ArrayList<BlobWithCid>();

  /**
   * The current user identity
   */
  protected UserIdentity userIdentity = null;

  /**
   * Creates a new port service executor
   * 
   * @param context
   *          the current request navigation context
   * @param rtx
   *          the rtx manager
   */
  protected PortServiceExecutor(NavigationContext context, RTXManager rtx) {
    this.context = context;
    this.rtx = rtx;
  }

  /**
   * Executes the port service
   * 
   * @param portService
   *          the port service to execute
   * @throws Exception
   *           if some error occurs
   */
  public void execute(PortService portService) throws Exception {
    // The port model is stored before parseRequest runs, so subclasses can read getPortModel while
    // parsing. getOperationModel stays null until parseRequest returns.
    portModel = portService.getModel();
    // The servlet request is read from request scope under this fixed name, so it must be stored
    // there before execute is called.
    HttpServletRequest request = (HttpServletRequest) context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
    // The gzip choice is taken from Accept-Encoding before parsing, so parseRequest and reply can
    // already rely on isGzipResponse.
    setGzipResponse(request);
    operationModel = parseRequest(portService, request);
    // parseRequest must return a non-null operation, because its id selects what the port service
    // runs.
    ActionResultBean actionResultBean = portService.execute(
        operationModel.id, context);
    // A failed action goes to handleException only when nothing has set a response document.
    // Otherwise an error result falls through to the output-port check, and if that port was not
    // reached nothing is written here.
    if ("error".equals(actionResultBean.getResultCode()) && 
        getResponseDocument() == null) {
      handleException(actionResultBean.getException());
    } else if (actionResultBean.isOutpuPortReached()) {
      reply(actionResultBean);
    }
  }

  /**
   * Parses the current http request
   * 
   * @param portService 
   *          the portservice used to parse the http request
   * @param request
   *          the http request to parse
   * @return the executed operation
   * @throws Exception
   *           if some error occurs
   */
  protected abstract WebServicesModel.OperationModel parseRequest(PortService portService, 
      HttpServletRequest request) throws Exception;

  /**
   * Replies with the given action result bean
   * 
   * @param actionResultBean
   *          the action result bean
   * @throws Exception
   *           if some I/O error occurs
   */
  protected abstract void reply(ActionResultBean actionResultBean)
      throws Exception;

  /**
   * Handles the given exception
   * 
   * @param exception
   *          the exception to handle
   * @throws Exception
   *           if some I/O error occurs
   */
  public abstract void handleException(Throwable exception) throws Exception;

  /**
   * Getter for PortModel
   * 
   * @return the PortService PortModel
   */
  public WebServicesModel.PortModel getPortModel() {
    return portModel;
  }

  /**
   * Getter for OperationModel
   * 
   * @return the PortService OperationModel
   */
  public WebServicesModel.OperationModel getOperationModel() {
    return operationModel;
  }

  /**
   * Sets the response body as a document (either {@link Branch} for XML or
   * {@link JsonNode} for JSON)
   * 
   * @param responseDocument
   *          the Object to set
   */
  public void setResponseDocument(Object responseDocument) {
    this.responseDocument = responseDocument;
  }

  /**
   * Getter for ResponseDocument
   * 
   * @return the response result as a document (either {@link Branch} for XML or
   *         {@link JsonNode} for JSON)
   */
  public Object getResponseDocument() {
    return responseDocument;
  }

  /**
   * Sets the response content type.
   * 
   * @param contentType
   *          the content type to be used.
   */
  public void setResponseContentType(ContentType contentType) {
    this.responseContentType = contentType;
  }

  /**
   * Getter for ResponseContentType
   * 
   * @return the response content type
   */
  public ContentType getResponseContentType() {
    return responseContentType;
  }

  /**
   * Sets the response status code
   * 
   * @param statusCode
   *          the status code
   */
  public void setResponseStatusCode(int statusCode) {
    responseStatusCode = statusCode;
  }

  /**
   * Getter for ResponseStatusCode
   * 
   * @return the response status code
   */
  public int getResponseStatusCode() {
    return responseStatusCode;
  }

  /**
   * Getter for GzipResponse
   * 
   * @return <tt>true</tt> if the response must be gzipped or <tt>false</tt>
   *         otherwise
   */
  public boolean isGzipResponse() {
    return gzipResponse;
  }

  /**
   * Sets the gzipResponse value according to whether the request accepts a
   * gzipped response.
   * 
   * @param request
   *          the http request
   */
  public void setGzipResponse(HttpServletRequest request) {
    this.gzipResponse = Requests.isGZipAccepted(request);
  }

  /**
   * Getter for RequestAttachments
   * 
   * @return the attachments associated with the request
   */
  public List<BlobWithCid> getRequestAttachments() {
    // This returns the live list, so callers add request attachments to it directly.
    return requestAttachments;
  }

  /**
   * Adds a response attachment with the given content id
   * 
   * @param cid
   *          the attachment content id
   * @param attachment
   *          the attachment
   */
  public void addResponseAttachment(String cid, Blob attachment) {
    responseAttachments.add(new BlobWithCid(cid, attachment));
  }

  /**
   * Getter for ResponseAttachments
   * 
   * @return the attachments associated with the response
   */
  public List<BlobWithCid> getResponseAttachments() {
    // This is a read-only view, not a copy, so attachments added later through
    // addResponseAttachment still show up in it.
    return Collections.unmodifiableList(responseAttachments);
  }

  /**
   * Getter for userIdentity
   * 
   * @return the current user identity
   */
  public UserIdentity getUserIdentity() {
    return userIdentity;
  }

  /**
   * Writes a multipart message
   * 
   * @param document
   *          the message body
   * @param contentType
   *          the body content type
   * @param response
   *          the http servlet response
   * @param blobs
   *          the blobs
   * @param soapVersion
   *          the SOAP version
   * @param gzipResponse
   *          true if response should be compressed
   * @throws IOException
   *           if some I/O error occurs
   * @throws RTXException
   *           if some RTX error occurs
   */
  protected void writeMultipartMessage(String document, String contentType,
      HttpServletResponse response, BlobWithCid[] blobs,
      SoapVersion soapVersion, boolean gzipResponse)
      throws IOException, RTXException {
    // Two separate boundaries are needed because the attachments form a multipart body nested as
    // the second part of the main multipart.
    String mainBoundary = MultipartHelper.createUniqueBoundary();
    String attachBoundary = MultipartHelper.createUniqueBoundary();

    // The "<START>" start id must match the Content-ID of the root part written below.
    response.setContentType(MultipartHelper.getMainContentType(mainBoundary,
        "<START>", soapVersion, ContentType.of(contentType)));

    // When compressing, the whole multipart body, boundaries included, is inside one gzip stream.
    OutputStream out = gzipResponse ? new GZIPOutputStream(response
        .getOutputStream()) : response.getOutputStream();
    MultipartHelper.writeln(out);
    MultipartHelper.writeln("--" + mainBoundary, out);
    // This variant always appends charset=UTF-8 to the given type. The List variant writes the
    // content type value unchanged.
    MultipartHelper.writeln(
        "Content-Type: " + contentType + ";" + "charset=UTF-8", out);
    MultipartHelper.writeln("Content-Transfer-Encoding: 8bit", out);
    MultipartHelper.writeln("Content-ID: <START>", out);
    MultipartHelper.writeln(out);
    MultipartHelper.writeln(document, out);

    // blobs must hold at least one entry. The first blob's name, cid and disposition describe the
    // wrapper part, and that blob is still written again inside the nested multipart.
    String blobName = blobs[0].blob.getName();

    MultipartHelper.writeln("--" + mainBoundary, out);
    MultipartHelper.writeln("Content-Type: "
        + MultipartHelper.getAttachmentContentType(attachBoundary, blobName),
        out);
    MultipartHelper.writeln("Content-Transfer-Encoding: binary", out);
    MultipartHelper.writeln("Content-ID: " + blobs[0].cid, out);
    MultipartHelper.writeln("Content-Disposition: "
        + MultipartHelper.getContentDisposition(blobs[0].blob), out);
    MultipartHelper.writeln(out);

    // Each blob, the first included, gets its own part under the inner boundary.
    for (int i = 0; i < blobs.length; i++) {
      Blob value = blobs[i].blob;
      MultipartHelper.writeln("--" + attachBoundary, out);
      MultipartHelper.writeln("Content-ID: " + blobs[i].cid, out);
      MultipartHelper.writeln("Content-Disposition: "
          + MultipartHelper.getContentDisposition(value), out);
      MultipartHelper.writeln(out);

      InputStream in = null;
      try {
        // Empty blobs get no content and no trailing line
        if (value.getLength() <= 0L) {
          // The finally block still runs here, with in still null.
          continue;
        }
        in = value.getInputStream();
        IOUtils.copy(in, out);
      } catch (Throwable t) {
        throw new RTXException("Unable to get input stream of BLOB " + value, t);
      } finally {
        IOUtils.closeQuietly(in);
      }
      MultipartHelper.writeln(out);
    }
    // The inner multipart must be closed before the outer one, or the main body would end inside
    // an open part.
    MultipartHelper.writeln("--" + attachBoundary + "--", out);
    MultipartHelper.writeln(out);
    MultipartHelper.writeln("--" + mainBoundary + "--", out);
    // Closing finishes the gzip trailer when compressing. This method only wraps the stream; the
    // gzip header must already have been set by the caller, as serializeResponse does.
    IOUtils.closeQuietly(out);
  }

  /**
   * Serializes the response document, together with its attachments, if any.
   * 
   * @param document
   *          the response document
   * @param contentType
   *          the document content type
   * @param attachments
   *          the response attachments
   * @param response
   *          the http servlet response
   * @throws WebException
   *           if some I/O or system error occurs
   */
  protected void serializeResponse(Object document, ContentType contentType,
      List<BlobWithCid> attachments, boolean gzipResponse,
      SoapVersion soapVersion, HttpServletResponse response) throws WebException {
    try {
      // The gzip header and status must be set before any body bytes are written. Once the servlet
      // response is committed, later header changes are ignored.
      if (gzipResponse) {
        // Set the response header as GZIP
        Headers.setGZip(response);
      }
      response.setStatus(getResponseStatusCode() > 0 ? getResponseStatusCode()
          : HttpServletResponse.SC_OK);
      
      // Multipart output is used only when at least one attachment exists, which also meets
      // writeMultipartMessage's need for a first attachment. If the document is neither a Branch
      // nor a JsonNode, only the status and gzip header are sent.
      if (attachments != null && !attachments.isEmpty()) {
        if (document instanceof Branch) {
          // Multipart XML serialization
          writeMultipartMessage(XMLUtils.toString((Branch) document), contentType,
              response, attachments, soapVersion, gzipResponse);
        } else if (document instanceof JsonNode) {
          // Multipart JSON serialization
          writeMultipartMessage(JsonDocumentUtils.toString((JsonNode) document), contentType,
              response, attachments, soapVersion, gzipResponse);
        }
      } else {
        // Classic XML/JSON serialization
        response.setContentType(contentType.value);
        // Closing the writer flushes it and writes the gzip trailer. Without the close, the
        // compressed body would be truncated.
        if (gzipResponse) {
          GZIPOutputStream gz = new GZIPOutputStream(response.getOutputStream());
          OutputStreamWriter out = new OutputStreamWriter(gz, Charset.forName("UTF-8"));
          if (document instanceof Branch) {
            XMLUtils.serialize((Branch) document, out);
          } else if (document instanceof JsonNode) {
            JsonDocumentUtils.serialize((JsonNode) document, out);
          }
          IOUtils.closeQuietly(out);
        } else {
          if (document instanceof Branch) {
            XMLUtils.serialize((Branch) document, response.getWriter());
          } else if (document instanceof JsonNode) {
            JsonDocumentUtils.serialize((JsonNode) document, response.getWriter());
          }
          IOUtils.closeQuietly(response.getWriter());
        }
      }
    } catch (Exception e) {
      // Every failure is wrapped here, including RTXException from blob reading and I/O errors
      // after part of the body was sent.
      throw new WebException("Unable to serialize response", e);
    }
  }
  
  /**
   * Writes a multipart message
   * 
   * @param document
   *          the message body
   * @param contentType
   *          the body content type
   * @param response
   *          the http servlet response
   * @param attachments
   *          the attachments
   * @param soapVersion
   *          the SOAP version
   * @param gzipResponse
   *          true if response should be compressed
   * @throws IOException
   *           if some I/O error occurs
   * @throws RTXException
   *           if some RTX error occurs
   */
  private void writeMultipartMessage(String document, ContentType contentType,
      HttpServletResponse response, List<BlobWithCid> attachments,
      SoapVersion soapVersion, boolean gzipResponse)
      throws IOException, RTXException {
    String mainBoundary = MultipartHelper.createUniqueBoundary();
    String attachBoundary = MultipartHelper.createUniqueBoundary();

    response.setContentType(MultipartHelper.getMainContentType(mainBoundary,
        "<START>", soapVersion, contentType));

    OutputStream out = gzipResponse ? new GZIPOutputStream(response
        .getOutputStream()) : response.getOutputStream();
    MultipartHelper.writeln(out);
    MultipartHelper.writeln("--" + mainBoundary, out);
    MultipartHelper.writeln("Content-Type: " + contentType.value, out);
    MultipartHelper.writeln("Content-Transfer-Encoding: 8bit", out);
    MultipartHelper.writeln("Content-ID: <START>", out);
    MultipartHelper.writeln(out);
    MultipartHelper.writeln(document, out);

    // attachments must be non-empty. Its first entry names and labels the wrapper part and is
    // written again in the loop below.
    String blobName = attachments.get(0).blob.getName();

    MultipartHelper.writeln("--" + mainBoundary, out);
    MultipartHelper.writeln("Content-Type: "
        + MultipartHelper.getAttachmentContentType(attachBoundary, blobName),
        out);
    MultipartHelper.writeln("Content-Transfer-Encoding: binary", out);
    MultipartHelper.writeln("Content-ID: " + attachments.get(0).cid, out);
    MultipartHelper.writeln("Content-Disposition: "
        + MultipartHelper.getContentDisposition(attachments.get(0).blob), out);
    MultipartHelper.writeln(out);

    // Every attachment, the first one included, becomes a part of the nested multipart.
    for (BlobWithCid attach : attachments) {
      Blob value = attach.blob;
      MultipartHelper.writeln("--" + attachBoundary, out);
      MultipartHelper.writeln("Content-ID: " + attach.cid, out);
      MultipartHelper.writeln("Content-Disposition: "
          + MultipartHelper.getContentDisposition(value), out);
      MultipartHelper.writeln(out);

      InputStream in = null;
      try {
        // Empty blobs get no content and no trailing line
        if (value.getLength() <= 0L) {
          continue;
        }
        in = value.getInputStream();
        IOUtils.copy(in, out);
      } catch (Throwable t) {
        throw new RTXException("Unable to get input stream of BLOB " + value, t);
      } finally {
        IOUtils.closeQuietly(in);
      }
      MultipartHelper.writeln(out);
    }
    // The inner boundary is closed before the main boundary, matching the nesting.
    MultipartHelper.writeln("--" + attachBoundary + "--", out);
    MultipartHelper.writeln(out);
    MultipartHelper.writeln("--" + mainBoundary + "--", out);
    // The stream is closed quietly, so a failure while finishing the gzip trailer is not reported.
    IOUtils.closeQuietly(out);
  }
}
