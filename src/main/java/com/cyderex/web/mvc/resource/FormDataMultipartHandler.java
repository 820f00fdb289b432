package com.cyderex.web.mvc.resource;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.FileBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.resource.MultipartHelper;
import com.cyderex.ws.ContentType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

/**
 * Processor for multipart resources. Parts carrying a file name are stored as
 * temporary files keyed by part name, the other parts are kept as strings.
 */
public class FormDataMultipartHandler {

    /*
     * The RTX Manager
     */
    protected final  RTXManager mgr;

    /*
     * The configuration for MIME parsing
     */
    protected final  MIMEConfig mimeCfg;

    /*
     * The maximum size of the request
     */
    protected final  long maxSize;

    
    private String contentType;
    
    /**
     * Keyed by part or parameter name; a repeated name keeps only the last part.
     */
    private  Map<String, Blob> blobParts = new HashMap<String, Blob>();

    private Map<String, String> stringParts = new HashMap<String, String>();
    
    /**
     * Sum of the bytes written to temporary files; string parts are not counted.
     */
    private long size = 0;

    
    
    /**
     * Constructor for the form data upload handler
     * 
     * @param mgr the current RTX manager
     * @throws RTXException in case of error while checking the maximum upload size
     */
    public FormDataMultipartHandler(RTXManager mgr) throws RTXException {
        // mimepull writes parts it does not keep in memory to files under the JVM temporary
        // directory.
        this.mimeCfg = new MIMEConfig();
        this.mimeCfg.setDir(System.getProperty("java.io.tmpdir"));
        this.mgr = mgr;
        // A value of 0 or less disables the size limit in both public parse methods.
        this.maxSize = mgr.getModelService().getApplicationServerModel().getMaxUploadFileSize();
    }

    /**
     * Parse the specified multipart message
     * 
     * @param contentType the content type representing the request
     * @param multipartMessage the raw string request
     * @param charset the charset of the request
     * @throws IOException if any issue occurs reading the stream
     * @throws RTXException if any issue occurs parsing the input stream
     */
    public void parse(ContentType contentType, String multipartMessage, String charset) throws IOException, RTXException {
        String boundary = MultipartHelper.getBoundary(contentType.mediaType);
        if (boundary == null) {
            throw new IllegalArgumentException("Could not find boundary in content type: " + contentType);
        }
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        InputStream is = new ByteArrayInputStream(multipartMessage.getBytes(charset));
       
        parse(is, boundary, true);
        
        // The limit is only checked after parsing, so the temporary files already exist when this
        // throws.
        if(this.maxSize > 0 && this.size > this.maxSize ) {
            throw new IOException("The maximum upload file size has been exceeded: request-size=" + this.size + " > max-size=" + this.maxSize);
        }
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
    public void parse(HttpServletRequest request, boolean isGzipRequest) throws IOException, RTXException {
        if (request instanceof DefaultMultipartHttpServletRequest) {
            DefaultMultipartHttpServletRequest multipartRequest =(DefaultMultipartHttpServletRequest) request;
           
            Map<String, String[]> parameterMap = multipartRequest.getParameterMap();
            Map<String, MultipartFile> filesMap = multipartRequest.getFileMap();
            
            
            Iterator iterator = parameterMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                
                String[] parameterContent = parameterMap.get(key);
                // Parameters with several values are dropped, not joined.
                if(parameterContent.length == 1) {                    
                    stringParts.put(key,parameterContent[0]);
                }
            }

            for (String key: filesMap.keySet())
            {
                File tempFile = File.createTempFile("att", ".temp");
                // The file stays on disk until JVM exit unless it is deleted elsewhere.
                tempFile.deleteOnExit();
                
                MultipartFile file = filesMap.get(key);
                InputStream subIn = file.getInputStream();
                
                OutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(tempFile));
                    IOUtils.copy(subIn, out);
                } finally {
                    IOUtils.closeQuietly(subIn);
                    IOUtils.closeQuietly(out);
                }
                
                size += tempFile.length();
                
                String filename = file.getOriginalFilename();
                
                blobParts.put(key, new FileBlob(filename, tempFile));
                
            
            }
            
            
            // This branch does not set contentType, so getContentType keeps its earlier value,
            // null on a fresh handler.
            return;
        }
        
        
        // Kept for getContentType; the boundary is also read from it.
        contentType = request.getContentType();
        String boundary = MultipartHelper.getBoundary(contentType);
        if (boundary == null) {
            throw new IllegalArgumentException("Could not find boundary in content type: " + contentType);
        }
        InputStream input = null;
        try {
            input = request.getInputStream();
            // The gzip stream must wrap the raw input before MIME parsing. Its constructor reads
            // the gzip header, so an uncompressed body fails here with an IOException.
            if (isGzipRequest) {
                input = new GZIPInputStream(input);
            }
            parse(input, boundary, true);
        } finally {
            // Closing the outer stream also closes the request stream it wraps.
            IOUtils.closeQuietly(input);
        }
        if(this.maxSize > 0 &&  this.getSize() > this.maxSize ) {
            throw new IOException("The maximum upload file size has been exceeded: request-size=" + this.getSize() + " > max-size=" + this.maxSize);
        }
    }
    
    /**
     * Low-level method for parsing the inputstream representing the message
     * 
     * @param in the input stream 
     * @param boundary the boundary to use for separating parts
     * @param saveAll not used by this implementation
     * @throws IOException if any issue occurs reading the stream
     * @throws RTXException if any issue occurs parsing the message
     */
    private void parse(InputStream in, String boundary, boolean saveAll) throws IOException, RTXException {
        
        // Parts are read from the stream in order, and each part's content can be read only once,
        // through readOnce.
        MIMEMessage msg = new MIMEMessage(in, boundary, this.mimeCfg);
        for (MIMEPart part : msg.getAttachments()) {
            List<String> contentDispositions = part.getHeader("Content-Disposition");
            String partName = MultipartHelper.getName(contentDispositions, part.getContentType(), part.getContentId());
            String contentType = part.getContentType();
            // Only the first Content-Disposition header is checked, and any occurrence of
            // "filename" in it marks a file part.
            if(contentDispositions != null && StringUtils.contains(contentDispositions.get(0), "filename")) {
                File tempFile = File.createTempFile("att", ".temp");
                tempFile.deleteOnExit();
                InputStream subIn = part.readOnce();
                OutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(tempFile));
                    IOUtils.copy(subIn, out);
                } finally {
                    IOUtils.closeQuietly(out);
                }
                this.size += tempFile.length();
                String filename = MultipartHelper.getFilename(part.getHeader("Content-Disposition"), contentType, part.getContentId());
                blobParts.put(partName, new FileBlob(filename, tempFile));
                // Releases the part's buffered data now that its copy is on disk.
                part.close();
            } else {
                String charset = MultipartHelper.getCharset(contentType);
                in = part.readOnce();
                // When the part's content type names no charset, IOUtils falls back to the
                // platform default.
                stringParts.put(partName, IOUtils.toString(in, charset));
            }
        }
               
    }

    /**
     * @return the content type of the request
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * @return the BLOBs sent along with the request
     */
    public Map<String, Blob> getBlobParts() {
        // A read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(this.blobParts);
    }

    /**
     * @return the textual content of the request
     */
    public Map<String, String> getStringParts() {
        return Collections.unmodifiableMap(this.stringParts);
    }

    /**
     * @return the total size of the request
     */
    public long getSize() {
        return this.size;
    }
}
