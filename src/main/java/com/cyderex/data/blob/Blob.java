package com.cyderex.data.blob;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * A binary value of the runtime: a named content of a known length, read through an input stream.
 */
public abstract class Blob implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null for the empty BLOB.
     */
    private final String name;

    /**
     * Constructor.
     * @param name the name of the BLOB, usually a file name
     */
    protected Blob(String name) {
        this.name = name;
    }

    /**
     * Returns the name of the BLOB.
     * @return the name, or null
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the type of the BLOB: the lower-case extension of its name (pdf, png, ...).
     * @return the type, empty when the name has no extension
     */
    public String getType() {
        // Takes the text after the last dot. Example: "Report.PDF" gives "pdf", "a.tar.gz" gives
        // "gz", "README" gives "".
        return name == null ? "" : FilenameUtils.getExtension(name).toLowerCase();
    }

    /**
     * Returns the length of the content.
     * @return the length in bytes
     */
    public abstract long getLength();

    /**
     * Opens a new stream on the content; the caller closes it.
     * @return the input stream
     * @throws IOException if the content cannot be read
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Returns the checksum of the content, which changes when the content changes.
     * @return the SHA-256 digest of the content in hexadecimal
     * @throws IOException if the content cannot be read
     */
    public String getChecksum() throws IOException {
        InputStream in = getInputStream();
        try {
            // Reads the whole content again on every call and returns 64 hexadecimal characters.
            return DigestUtils.sha256Hex(in);
        } finally {
            // The stream is owned here, so it is closed even when reading fails.
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public String toString() {
        // Calls getLength, so for a FileBlob every toString reads the file's length from disk.
        return name + " (" + getLength() + " bytes)";
    }
}
