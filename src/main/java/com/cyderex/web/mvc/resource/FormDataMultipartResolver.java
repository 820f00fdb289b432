package com.cyderex.web.mvc.resource;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * The multipart resolver of the controller servlet: it parses the multipart/form-data bodies of
 * forms, and leaves the other multipart bodies (the multipart/related messages of web services,
 * with their attachments) to be read as they came.
 */
public class FormDataMultipartResolver extends CommonsMultipartResolver {

    @Override
    public boolean isMultipart(HttpServletRequest request) {
        String contentType = request.getContentType();
        return super.isMultipart(request) && contentType != null
                && contentType.toLowerCase().startsWith("multipart/form-data");
    }
}
