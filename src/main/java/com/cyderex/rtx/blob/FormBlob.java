package com.cyderex.rtx.blob;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModuleContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * A file that a form field holds before it is stored; a form that fails validation keeps it as
 * the preload of the field, by its reference.
 */
public abstract class FormBlob extends Blob {
    private static final long serialVersionUID = 1L;

    private final String fieldPath;
    private final ModuleContext moduleContext;
    private final String path;
    /**
     * This stays 0 until a subclass calls setLength.
     */
    private long length;

    /**
     * Constructor.
     * @param name the file name
     * @param fieldPath the form bean path of the field
     * @param moduleContext the module context of the form
     * @param rtx the runtime manager
     * @throws RTXException if the blob cannot be created
     */
    protected FormBlob(String name, String fieldPath, ModuleContext moduleContext, RTXManager rtx) throws RTXException {
        super(name);
        this.fieldPath = fieldPath;
        this.moduleContext = moduleContext;
        // The reference is registered from the constructor, before any subclass fields are set.
        // Only the name, already set by super, goes into it.
        this.path = Blobs.keep(this);
    }

    /**
     * Returns the form file: a MultipartFile, a File, an InputStream or bytes.
     * @return the form file
     * @throws RTXException if it is not available
     */
    protected abstract Object getFormFile() throws RTXException;

    /**
     * Sets the length of the file.
     * @param length the length in bytes
     */
    protected void setLength(long length) {
        this.length = length;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            Object file = getFormFile();
            // Each call opens a new stream, which the caller must close.
            if (file instanceof MultipartFile) {
                return ((MultipartFile) file).getInputStream();
            } else if (file instanceof File) {
                return new FileInputStream((File) file);
            } else if (file instanceof byte[]) {
                return new ByteArrayInputStream((byte[]) file);
            }
            // Any other type throws ClassCastException, and a null form file returns null.
            return (InputStream) file;
        } catch (RTXException e) {
            // getInputStream may throw only IOException, so the RTXException is wrapped with the
            // field path.
            throw new IOException("The file of field '" + fieldPath + "' is not available", e);
        }
    }

    /**
     * Returns the form bean path of the field.
     * @return the field path
     */
    public String getFieldPath() {
        return fieldPath;
    }

    /**
     * Returns the module context of the form.
     * @return the module context
     */
    public ModuleContext getModuleContext() {
        return moduleContext;
    }

    /**
     * Returns the reference of the blob, which {@link Blobs#of(Object, RTXManager)} reads back while
     * the blob is in use (a form keeps it as the preload of its field).
     * @return the reference: a folder of its own, then the blob's name
     */
    @Override
    public String toString() {
        return path;
    }
}
