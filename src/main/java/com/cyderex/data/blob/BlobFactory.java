package com.cyderex.data.blob;

import com.cyderex.data.model.DomainModel;

import java.io.File;

/**
 * Rebuilds BLOBs from their references (the string forms of stored BLOBs).
 */
public final class BlobFactory {

    private BlobFactory() {
    }

    /**
     * Returns the BLOB of a reference: the empty BLOB, or the file of an absolute path or of a
     * path relative to the BLOB directory of the domain model.
     * @param reference the reference
     * @param dm the domain model
     * @return the BLOB, or null for a blank reference
     */
    public static Blob newBlob(String reference, DomainModel dm) {
        // A blank or whitespace-only reference gives null, not the empty BLOB.
        if (reference == null || reference.trim().isEmpty()) {
            return null;
        }
        // Checked before the path case so the empty reference is never taken as a file name.
        if (EmptyBlob.REFERENCE.equals(reference)) {
            return EmptyBlob.INSTANCE;
        }
        File file = new File(reference);
        if (!file.isAbsolute()) {
            // The file's existence is not checked here; a missing file gives a FileBlob of length
            // 0.
            file = new File(dm.getBlobDirectory(), reference);
        }
        // A null name makes the BLOB take the file's name.
        return new FileBlob(null, file);
    }
}
