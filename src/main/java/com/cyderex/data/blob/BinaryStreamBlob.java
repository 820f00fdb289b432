package com.cyderex.data.blob;

import java.io.IOException;
import java.io.InputStream;

/**
 * A BLOB read once from a stream, such as an uploaded request body; the data layer copies it into
 * its BLOB directory when it is stored.
 */
public class BinaryStreamBlob extends Blob {
    private static final long serialVersionUID = 1L;

    /**
     * Transient: the stream is not serialized, so a deserialized instance holds a null stream.
     */
    private final transient InputStream stream;
    private final long length;

    /**
     * Constructor.
     * @param name the name of the BLOB
     * @param stream the stream of the content, read once
     * @param length the length of the content, negative when unknown
     */
    public BinaryStreamBlob(String name, InputStream stream, long length) {
        super(name);
        this.stream = stream;
        this.length = length;
    }

    /**
     * Returns the length given at creation.
     * @return the length, negative when unknown
     */
    @Override
    public long getLength() {
        return length;
    }

    /**
     * Returns the stream of the content, which can be read once.
     * @return the stream
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Every call returns this same stream, so whoever reads it first consumes it. Later reads
        // see only what is left.
        return stream;
    }
}
