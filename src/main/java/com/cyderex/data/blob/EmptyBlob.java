package com.cyderex.data.blob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The BLOB without content.
 */
public final class EmptyBlob extends Blob {
    private static final long serialVersionUID = 1L;

    /** The reference of the empty BLOB (see {@link BlobFactory#newBlob}). */
    static final String REFERENCE = "empty:";

    /** The only instance. */
    public static final EmptyBlob INSTANCE = new EmptyBlob();

    private EmptyBlob() {
        // A null name makes getName return null and getType return "".
        super(null);
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public InputStream getInputStream() {
        // A new stream on every call, so callers may close it.
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public String getChecksum() {
        // No digest is computed. The empty string differs from every other BLOB's checksum, which
        // is always 64 hexadecimal characters.
        return "";
    }

    /**
     * Deserialization returns the single instance, so comparisons with INSTANCE by == keep
     * working.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    /**
     * Returns the reference of the empty BLOB.
     * @return the reference
     */
    @Override
    public String toString() {
        // Storing this string and passing it to BlobFactory.newBlob gives INSTANCE back.
        return REFERENCE;
    }
}
