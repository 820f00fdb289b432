package com.cyderex.data.blob;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BLOB whose bytes are held in a file.
 */
public class FileBlob extends Blob {
    private static final long serialVersionUID = 1L;

    private final File file;

    /**
     * Constructor.
     * @param name the name of the BLOB; the file's name when null
     * @param file the file holding the bytes
     */
    public FileBlob(String name, File file) {
        // When name is null, file must not be null, or file.getName() throws NullPointerException.
        super(name != null ? name : file.getName());
        this.file = file;
    }

    /**
     * Returns the file holding the bytes.
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /**
     * Returns the length of the file.
     * @return the length in bytes, 0 when the file does not exist
     */
    @Override
    public long getLength() {
        // File.length gives 0 for a missing file. It reflects the file's current state, so it
        // changes if the file is rewritten.
        return file.length();
    }

    /**
     * Opens a new stream on the file.
     * @return the input stream
     * @throws IOException if the file cannot be read
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // A new buffered stream on every call, which the caller closes. A missing file throws
        // FileNotFoundException.
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * Returns the absolute path of the file.
     * @return the path
     */
    @Override
    public String toString() {
        // An absolute path, which BlobFactory.newBlob takes as it is, so the reference leads back
        // to this file.
        return file.getAbsolutePath();
    }
}
