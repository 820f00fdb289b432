package com.cyderex.data.blob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes the content of a BLOB.
 */
public final class BlobSerializer {

    private final Blob blob;

    private BlobSerializer(Blob blob) {
        this.blob = blob;
    }

    /**
     * Returns the serializer of a BLOB.
     * @param blob the BLOB
     * @return the serializer
     */
    public static BlobSerializer of(Blob blob) {
        return new BlobSerializer(blob);
    }

    /**
     * Copies the content to a stream, which stays open.
     * @param out the stream
     * @return the number of bytes written
     * @throws IOException if reading or writing fails
     */
    public long writeTo(OutputStream out) throws IOException {
        InputStream in = blob.getInputStream();
        try {
            // copyLarge counts in a long, so content over 2 GB is counted correctly.
            long count = IOUtils.copyLarge(in, out);
            // Flushes so buffered bytes reach the target before returning. Closing the stream is
            // left to the caller.
            out.flush();
            return count;
        } finally {
            // Only the input is closed; the output stream belongs to the caller.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Copies the content to a file, creating its parent directories.
     * @param file the file
     * @return the number of bytes written
     * @throws IOException if reading or writing fails
     */
    public long writeTo(File file) throws IOException {
        if (file.getParentFile() != null) {
            // The result of mkdirs is not checked. If the directory cannot be created,
            // FileOutputStream throws.
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            return writeTo(out);
        } finally {
            // Closed here, not quietly, so a failure while closing surfaces as IOException.
            out.close();
        }
    }
}
