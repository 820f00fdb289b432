/*
 * Streams binary content for requests under its mapping, treating GET and POST alike. init
 * publishes the normalized mapping in the servlet context. A request's path info, less its leading
 * slash, is looked up first as a session attribute and then in the session's ScopedContext. A File
 * found there is streamed with headers taken from session attributes, and a Blob is streamed
 * directly. Otherwise the path is read as a signed BLOB reference that is checked, decoded and
 * resolved through the RTXManager.
 */
package com.cyderex.web.mvc.servlets;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.SecurityConfig;
import com.cyderex.rtx.security.Signer;
import com.cyderex.rtx.security.UriSigner;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.resource.Actions;
import com.cyderex.web.mvc.resource.Blobs;
import com.cyderex.web.mvc.resource.Headers;
import com.cyderex.web.mvc.resource.HttpRequestReader;
import com.cyderex.web.mvc.resource.HttpServletRequestModifier;
import com.cyderex.web.mvc.resource.RequestReader;
import com.cyderex.web.mvc.resource.Requests;
import com.cyderex.web.mvc.resource.Responses;
import com.cyderex.web.mvc.session.CookiesHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The Class ResourceServlet.
 */
public class ResourceServlet extends AbstractWRServlet {

	private static final long serialVersionUID = -7107897550971974815L;

	@Override
	public void init(ServletConfig conf) throws ServletException {
		super.init(conf);
		/* Publish the resource servlet mapping in the servlet context. */
		WebConstants.RESOURCE_SERVLET_PATH_KEY.set(getServletContext(), servletMapping);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// ThreadLocalContext is reset at the start as well as in finally, so this request begins
		// and ends with no thread values left from other work.
		try {
			Responses.prepareForBinaryStream(response);
			/* Thread context must be setup */
			ThreadLocalContext.resetValues();

			ThreadLocalContext.setValue("HTTP_SERVLET_REQUEST", request);
			ThreadLocalContext.setValue("HTTP_SERVLET_RESPONSE", response);

			String requestPath = StringUtils.removeStart(request.getPathInfo(), "/");

			HttpSession session = request.getSession(false);
			if(session != null) {
				ThreadLocalContext.setSessionId(session.getId());
				ThreadLocalContext.setSessionContext(WebConstants.SESSION_CONTEXT_KEY.get(session));
			}
			CookiesHelper.setCallbackCookie(request, response);

			/* Remove the callback parameter from the request. */
			HttpServletRequestModifier modifiedRequest = new HttpServletRequestModifier(request);
			modifiedRequest.removeParameter("cbck");
			request = modifiedRequest;

			Object fileObj = session != null ? session.getAttribute(requestPath) : null;
			/* If a fileName is not found in the session, then fail over to looking in sessionContext. */
			if(fileObj == null && session != null) {
				ScopedContext sessionContext = WebConstants.SESSION_CONTEXT_KEY.get(session);
				if(sessionContext != null) {
					fileObj = sessionContext.get(requestPath);
				}
			}
			// A found object that is neither a File nor a Blob results in no body being written.
			if(fileObj != null) {
				if(fileObj instanceof File) {
					File file = (File) fileObj;
					if(!file.exists()) {
						throw new FileNotFoundException("Unable to find file: '" + file + "' for " + requestPath);
					} else {
						serveSessionFile(file, request, response);
					}
				} else if(fileObj instanceof Blob) {
					try {
						serializeBlob((Blob) fileObj, request, response);
					} catch(Throwable t) {
						throw new ServletException("An exception occurred serializing the file '" + fileObj + "'", t);
					}
				}
			} else {
				serveBLOB(request, response);
			}
		} finally {
			ThreadLocalContext.resetValues();
		}
	}

	private void serveSessionFile(File file, HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			// Files whose names start with NO_CACHE, in any letter case, get no-cache headers.
			if(file.getName().toUpperCase().startsWith("NO_CACHE")) {
				Headers.setNoCache(response);
			}
			Headers.setContentLength(file.length(), response);
			ServletOutputStream out = response.getOutputStream();
			// The mime type is looked up in order: a session attribute named after the file plus
			// :type, then the container mapping for the name, then for the lowercased name, so
			// REPORT.PDF can still match pdf.
			String mimeType = (String) request.getSession().getAttribute(file.getName() + ":type");
			if(mimeType == null) {
				mimeType = getServletContext().getMimeType(file.getName());
			}
			if(mimeType == null) {
				mimeType = getServletContext().getMimeType(file.getName().toLowerCase());
			}
			if(mimeType != null) {
				response.setContentType(mimeType);
			}
			String disposition = (String) request.getSession().getAttribute(file.getName() + ":disposition");
			if(disposition != null) {
				Headers.setContentDisposition(disposition, response);
			}
			BufferedOutputStream bof = null;
			FileInputStream input = null;
			try {
				input = new FileInputStream(file);
				bof = new BufferedOutputStream(response.getOutputStream());
				// Copies in 8192-byte chunks until read returns -1; an empty file writes nothing
				// after the headers.
				byte[] buff = new byte[8192];
				int read = input.read(buff);
				while(read != -1) {
					bof.write(buff, 0, read);
					read = input.read(buff);
					out.flush();
				}
			} finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(bof);
			}
		} catch(Throwable t) {
			// Any failure while setting headers or copying is rethrown wrapped in a
			// ServletException.
			throw new ServletException("An exception occurred serializing the file", t);
		}
	}

	private void serveBLOB(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String resourceString;
		URLCodec urlCodec = WebConstants.URL_CODEC_KEY.get(getServletContext());
		try {
			RTXManager rtx = getRTXManager();
			SecurityConfig securityConfig = rtx.getModelService().getBLOBSecurityConfig();
			Signer signer = Requests.getSigner(request, securityConfig);
			UriSigner uriSigner = null;
			// With no signer for the BLOB security config, uriSigner stays null and is passed to
			// the reader as null.
			if(signer != null) {
				uriSigner = new DefaultUriSigner(signer, true, 1);
			}

			// Copies the parameter names, so removing the unsignable ones leaves the request
			// untouched; the rest go to the reader as the signed set.
			Set<String> signedParameters = new HashSet<String>(EnumerationUtils.toList(request.getParameterNames()));
			Actions.removeUnsignableParameters(signedParameters, rtx);
			RequestReader requestReader = new HttpRequestReader(request, uriSigner, signedParameters, urlCodec);
			// Any exception from the signature check or from path decoding is wrapped in a
			// ServletException before anything is served.
			requestReader.checkSignature();

			resourceString = requestReader.getPath();
			// Strips the servlet prefix: with mapping res, a path /res/logo.png leaves logo.png,
			// which decodeBLOBPath then decodes with the shared URLCodec.
			resourceString = StringUtils.removeStart(resourceString, "/" + servletMapping + "/");
			resourceString = Blobs.decodeBLOBPath(resourceString, urlCodec);
		} catch(Exception e) {
			throw new ServletException(e);
		}

		// The mime type is taken from the path before any query string is appended.
		String mimeType = getServletContext().getMimeType(resourceString);
		if(mimeType == null) {
			mimeType = getServletContext().getMimeType(resourceString.toLowerCase());
		}
		if(mimeType != null) {
			response.setContentType(mimeType);
		}
		String queryString = request.getQueryString();
		if(queryString != null) {
			// The decoded query string becomes part of the reference, so serializeBLOB receives
			// path?decoded-query.
			resourceString += '?' + Blobs.decodeBLOBPath(queryString, urlCodec);
		}

		try {
			serializeBLOB(resourceString, request, response);
		} catch(Throwable t) {
			if(log.isDebugEnabled()) {
				log.debug("Unable to serialize BLOB to the response output stream", t);
			}
			throw new ServletException("Unable to serialize BLOB to the response output stream", t);
		}
	}

	private void serializeBLOB(String ref, HttpServletRequest request, HttpServletResponse response) throws Throwable {
		// Resolves the reference text to a Blob through the RTXManager, then streams it the same
		// way as a session Blob.
		Blob blob = com.cyderex.rtx.blob.Blobs.of(ref, getRTXManager());
		serializeBlob(blob, request, response);
	}

	private void serializeBlob(Blob blob, HttpServletRequest request, HttpServletResponse response) throws Throwable {
		// Content length is set before the first byte is written, because headers cannot change
		// once the response is committed.
		Headers.setContentLength(blob.getLength(), response);
		InputStream input = null;
		try {
			input = blob.getInputStream();
			IOUtils.copy(input, response.getOutputStream());
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// POST is served exactly like GET.
		doGet(request, response);
	}
}
