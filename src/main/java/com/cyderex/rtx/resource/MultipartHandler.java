package com.cyderex.rtx.resource;

import com.cyderex.data.blob.FileBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEParsingException;
import org.jvnet.mimepull.MIMEPart;

/**
 * Reads a multipart/related message: its first part, the root, is the text content (a SOAP
 * envelope, an XML or JSON document); its other parts, and the parts of nested multipart parts,
 * become attachments held in temporary files. Subclasses read the message from their source.
 */
public abstract class MultipartHandler {

    /** The largest total size of the attachments in bytes, 0 or less for no limit. */
    protected final long maxSize;

    /** The text of the root part. */
    protected String textContent;

    /** The Content-Type of the root part, or null when it has none. */
    protected String contentType;

    /** The total size of the attachments in bytes. */
    protected long size;

    /** The attachments with their Content-IDs, in message order. */
    protected final List<BlobWithCid> attachmentBlobs = new ArrayList<BlobWithCid>();

    /**
     * The same config is used for the top-level and the nested messages, so both buffer their
     * parts in the same directory.
     */
    private final MIMEConfig mimeCfg = new MIMEConfig();

    /**
     * Constructor.
     * @param mgr the runtime manager, whose model gives the largest upload size
     * @throws RTXException if the model is not available
     */
    protected MultipartHandler(RTXManager mgr) throws RTXException {
        this.maxSize = mgr.getModelService().getApplicationServerModel().getMaxUploadFileSize();
        // mimepull writes the parts it cannot hold in memory to files under the JVM's temporary
        // directory.
        this.mimeCfg.setDir(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Parses a multipart message.
     * @param in the body of the message, after its headers
     * @param boundary the boundary of the message
     * @param saveAll true to save the attachments, false to read only the root part
     * @throws IOException if the stream fails or the attachments exceed the largest upload size
     * @throws RTXException if the message is not a valid multipart message
     */
    protected void parse(InputStream in, String boundary, boolean saveAll) throws IOException, RTXException {
        try {
            // The first part is taken as the root whatever the message's start parameter says.
            boolean root = true;
            for (MIMEPart part : new MIMEMessage(in, boundary, mimeCfg).getAttachments()) {
                try {
                    if (root) {
                        root = false;
                        List<String> types = part.getHeader("Content-Type");
                        // Only the first Content-Type header counts; with none, getCharset falls
                        // back to UTF-8.
                        this.contentType = types == null || types.isEmpty() ? null : types.get(0);
                        InputStream partIn = part.readOnce();
                        try {
                            this.textContent = IOUtils.toString(partIn, MultipartHelper.getCharset(this.contentType));
                        } finally {
                            partIn.close();
                        }
                    } else if (saveAll) {
                        addAttachment(part);
                    }
                } finally {
                    // Each part is closed even when reading it fails, which releases the buffers
                    // mimepull keeps for it.
                    part.close();
                }
            }
        } catch (MIMEParsingException e) {
            throw new RTXException("Unable to parse the multipart message", e);
        }
    }

    private void addAttachment(MIMEPart part) throws IOException {
        String type = part.getContentType();
        // A multipart part with no boundary parameter is saved as one plain file.
        String nestedBoundary = type.toLowerCase().startsWith("multipart/") ? MultipartHelper.getBoundary(type) : null;
        InputStream in = part.readOnce();
        try {
            if (nestedBoundary != null) {
                for (MIMEPart nested : new MIMEMessage(in, nestedBoundary, mimeCfg).getAttachments()) {
                    try {
                        // Nested parts are flattened into the same list and count toward the same
                        // size limit; a nested root gets no special treatment.
                        addAttachment(nested);
                    } finally {
                        nested.close();
                    }
                }
                return;
            }
            File tempFile = File.createTempFile("att", ".temp");
            // The file must outlive this call, since the FileBlob reads it later; it is removed at
            // JVM exit at the latest.
            tempFile.deleteOnExit();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
            try {
                // At most the remaining allowance plus one byte is copied, so an oversized part is
                // detected without being copied in full. With maxSize 100 and size 60, at most 41
                // bytes are copied, and 41 brings size to 101, over the limit. A length of -1
                // copies everything.
                IOUtils.copyLarge(in, out, 0, this.maxSize > 0 ? this.maxSize - this.size + 1 : -1);
            } finally {
                out.close();
            }
            this.size += tempFile.length();
            if (this.maxSize > 0 && this.size > this.maxSize) {
                tempFile.delete();
                throw new IOException("The maximum upload file size has been exceeded: request-size=" + this.size
                        + " > max-size=" + this.maxSize);
            }
            String cid = part.getContentId();
            // A part with no file name is named after its Content-ID.
            String filename = MultipartHelper.getFilename(part.getHeader("Content-Disposition"), type, cid);
            this.attachmentBlobs.add(new BlobWithCid(cid, new FileBlob(filename, tempFile)));
        } finally {
            in.close();
        }
    }

    /**
     * Returns the text of the root part.
     * @return the text, or null before parsing
     */
    public String getTextContent() {
        return textContent;
    }

    /**
     * Returns the Content-Type of the root part.
     * @return the content type, or null when the root part has none
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the total size of the attachments.
     * @return the size in bytes
     */
    public long getSize() {
        return size;
    }

    /**
     * Returns the attachments.
     * @return the attachments with their Content-IDs, in message order
     */
    public List<BlobWithCid> getAttachmentBlobs() {
        return Collections.unmodifiableList(attachmentBlobs);
    }
}
