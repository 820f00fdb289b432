package com.cyderex.web.mvc.resource;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * The multipart resolver of the controller servlet: it parses the multipart/form-data bodies of
 * forms, and leaves the other multipart bodies (the multipart/related messages of web services,
 * with their attachments) to be read as they came.
 */
public class FormDataMultipartResolver extends CommonsMultipartResolver {

    /**
     * Sets the maximum upload size, and holds the files of up to that size in memory: the form bean
     * keeps an uploaded file for the next post (when its form fails validation) after the request's
     * temporary files are deleted.
     * @param maxUploadSize the maximum size in bytes, -1 for no limit
     */
    @Override
    public void setMaxUploadSize(long maxUploadSize) {
        super.setMaxUploadSize(maxUploadSize);
        // The in-memory size is an int: -1 or a limit over Integer.MAX_VALUE (5 GB, say) gives
        // Integer.MAX_VALUE.
        setMaxInMemorySize(maxUploadSize < 0 ? Integer.MAX_VALUE : (int) Math.min(maxUploadSize, Integer.MAX_VALUE));
    }

    @Override
    public boolean isMultipart(HttpServletRequest request) {
        String contentType = request.getContentType();
        // Case-insensitive, so "Multipart/Form-Data; boundary=x" is parsed; multipart/related
        // stays unparsed.
        return super.isMultipart(request) && contentType != null
                && contentType.toLowerCase().startsWith("multipart/form-data");
    }
}
