/*
 * Fills the multipart state inherited from MultipartHandler from an HTTP request: the text
 * content, its content type, the attachment blobs and the running size. Requests that Spring has
 * already parsed are read from their parameter and file maps, and each file is copied to a
 * temporary file. All other requests are streamed to the inherited stream parser, decompressed
 * first when flagged, using the boundary taken from the Content-Type header. Both paths end with
 * the same check of the accumulated size against maxSize.
 */
package com.cyderex.web.mvc.resource;

import com.cyderex.data.blob.FileBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.resource.BlobWithCid;
import com.cyderex.rtx.resource.MultipartHandler;
import com.cyderex.rtx.resource.MultipartHelper;
import com.cyderex.web.mvc.exceptions.WebException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

public class HttpRequestMultipartHandler extends MultipartHandler {

	    /**
	     * Constructor for the HTTP request upload handler
	     * 
	     * @param mgr the current RTX manager
	     * @throws RTXException in case of error while checking the maximum upload size
	     */
	    public HttpRequestMultipartHandler(RTXManager mgr) throws WebException, RTXException {
	    	// The fields used by parse, such as maxSize, size, textContent and attachmentBlobs,
	    	// are inherited and not declared here.
	    	super(mgr);
	    }

	    /**
	     * Parse the HTTP input request
	     * 
	     * @param request the request to process
	     * @param isGzipRequest flag indicating if the request is compressed in GZIP or not
	     * @throws IOException if any issue occurs reading the stream
	     * @throws RTXException if any issue occurs parsing the request
	     */
	    @SuppressWarnings("unchecked")
	    public void parse(HttpServletRequest request, boolean isGzipRequest) throws WebException, RTXException, IOException {
	        if (request instanceof DefaultMultipartHttpServletRequest) {
	            DefaultMultipartHttpServletRequest multipartRequest =(DefaultMultipartHttpServletRequest) request;
	            Map<String, String[]> parameterMap = multipartRequest.getParameterMap();
	            Map<String, MultipartFile> filesMap = multipartRequest.getFileMap();
	            Iterator iterator = parameterMap.keySet().iterator();
	            // Reads only the first key the parameter map's iterator returns, and only when it
	            // holds exactly one value. That value becomes the text content, along with the
	            // content type of its part.
	            if (iterator.hasNext()) {
	                String key = (String) iterator.next();
	                
	                String[] parameterContent = parameterMap.get(key);
	                if(parameterContent.length == 1) {                    
	                	this.textContent = parameterContent[0];
	                	this.contentType = multipartRequest.getMultipartContentType(key);
	                }
	            }
	            // Attachments receive content IDs "0", "1" and so on, in the file map's iteration
	            // order.
	            int cid = 0;
	 
	            for (String key: filesMap.keySet())
	            {
	                File tempFile = File.createTempFile("att", ".temp");
	                // Temporary files are deleted only when the JVM exits.
	                tempFile.deleteOnExit();
	                MultipartFile file = filesMap.get(key);
	                InputStream subIn = file.getInputStream();
	                OutputStream out = null;
	                try {
	                    out = new BufferedOutputStream(new FileOutputStream(tempFile));
	                    IOUtils.copy(subIn, out);
	                } finally {
	                    // Both streams are closed even if the copy fails. closeQuietly also
	                    // accepts the null out that remains when the FileOutputStream cannot be
	                    // created.
	                    IOUtils.closeQuietly(subIn);
	                    IOUtils.closeQuietly(out);
	                }
	                
	                // Only attachment bytes written to disk count toward the size; text parameters
	                // add nothing.
	                this.size += tempFile.length();
	                String filename = file.getOriginalFilename();
	                this.attachmentBlobs.add(new BlobWithCid(Integer.toString(cid), new FileBlob(filename, tempFile)));
	                cid++;
	                     
	            }
	        } else {
        
	        	String contentType = request.getContentType();
	        	String boundary = MultipartHelper.getBoundary(contentType);
	        	// A Content-Type without a boundary fails with IllegalArgumentException before the
	        	// request stream is opened.
	        	if (boundary == null) {
	        		throw new IllegalArgumentException("Could not find boundary in content type: " + contentType);
	        	}
	        	InputStream input = null;
	        	try {
	        		input = request.getInputStream();
	        		if (isGzipRequest) {
	        			// Wraps the stream before parsing so the parser sees decompressed bytes.
	        			// Closing the wrapper in the finally block also closes the request stream.
	        			input = new GZIPInputStream(input);
	        		}
	        		super.parse(input, boundary, true);
	        	} finally {
	        		IOUtils.closeQuietly(input);
	        	}
	        }
	        // The limit is checked only after everything is stored, so an oversized upload is
	        // already in temporary files when the IOException is thrown. A maxSize of zero or less
	        // turns the check off.
	        if(this.maxSize > 0 &&  this.getSize() > this.maxSize ) {
	            throw new IOException("The maximum upload file size has been exceeded: request-size=" + this.getSize() + " > max-size=" + this.maxSize);
	        }

	    }

}
