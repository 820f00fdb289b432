package com.cyderex.rtx.resource;

import com.cyderex.data.blob.Blob;

/**
 * A BLOB with the MIME Content-ID that identifies it as a part of a multipart/related message.
 */
public class BlobWithCid {

    /** The Content-ID of the part, without angle brackets when read from a message. */
    public final String cid;

    /** The BLOB. */
    public final Blob blob;

    /**
     * Constructor.
     * @param cid the Content-ID
     * @param blob the BLOB
     */
    public BlobWithCid(String cid, Blob blob) {
        // Both fields are final and kept as given, so the pair never changes after construction.
        this.cid = cid;
        this.blob = blob;
    }
}
