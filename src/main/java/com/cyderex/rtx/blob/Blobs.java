package com.cyderex.rtx.blob;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.FileBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.core.RuntimeConfiguration;

import com.google.common.collect.MapMaker;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Resolves the BLOB references of the module: paths of files in its upload directory (the
 * uploadDirectory property, "upload" by default, relative to the work directory unless
 * uploadDirectoryIsAbsolute is set).
 */
public final class Blobs {

    /**
     * Weak values keep an entry only while something else holds the FormBlob. Once the blob is
     * collected, its reference no longer resolves here.
     */
    private static final Map<String, FormBlob> FORM_BLOBS = new MapMaker().weakValues().makeMap();

    /** Constructor. */
    private Blobs() {
    }

    /**
     * Returns the upload directory of a module.
     * @param rtx the runtime manager
     * @return the directory
     */
    public static File getUploadDirectory(RTXManager rtx) {
        RuntimeConfiguration config = rtx.getConfiguration();
        String dir = config.getStringProperty("uploadDirectory", "upload");
        return config.getBooleanProperty("uploadDirectoryIsAbsolute") ? new File(dir)
                : new File(config.getWorkDirectory(), dir);
    }

    /**
     * Stores an uploaded file in the upload directory, under a folder of its own.
     * @param file the uploaded file
     * @param rtx the runtime manager
     * @return the path of the stored file, from the work directory (upload directory name first)
     * @throws RTXException if the file cannot be stored
     */
    public static String store(MultipartFile file, RTXManager rtx) throws RTXException {
        try {
            File uploadDir = getUploadDirectory(rtx);
            String folder = UUID.randomUUID().toString();
            // getName keeps only the last element of the client's file name. A null or empty name
            // is stored as "file".
            String name = new File(StringUtils.defaultIfEmpty(file.getOriginalFilename(), "file")).getName();
            File target = new File(new File(uploadDir, folder), name);
            // The result of mkdirs is ignored. A folder that cannot be created shows up as a
            // failure of transferTo.
            target.getParentFile().mkdirs();
            file.transferTo(target);
            // Example: "upload/<uuid>/report.pdf". The leading directory name is stripped again by
            // of().
            return uploadDir.getName() + "/" + folder + "/" + name;
        } catch (IOException e) {
            throw new RTXException("Unable to store the uploaded file " + file.getOriginalFilename(), e);
        }
    }

    /**
     * Keeps a form blob while it is in use, so that its reference reads back to it.
     * @param blob the form blob
     * @return the reference: a folder of its own, then the blob's name
     */
    static String keep(FormBlob blob) {
        String path = UUID.randomUUID().toString() + "/" + blob.getName();
        FORM_BLOBS.put(path, blob);
        return path;
    }

    /**
     * Returns the BLOB a reference stands for.
     * @param ref a blob, the reference of a form blob in use, or the path of a file in the upload
     *            directory (with or without the directory's name)
     * @param rtx the runtime manager
     * @return the blob, or null for a blank reference or a missing file
     * @throws RTXException if the path leaves the upload directory
     */
    public static Blob of(Object ref, RTXManager rtx) throws RTXException {
        if (ref instanceof Blob) {
            return (Blob) ref;
        }
        // A query part is dropped, so "upload/x/a.pdf?v=2" resolves as "upload/x/a.pdf".
        String path = StringUtils.substringBefore(BeanHelper.asString(ref), "?");
        if (StringUtils.isBlank(path)) {
            return null;
        }
        // Form blob references are tried before the file system, so they win over a file with the
        // same relative path.
        FormBlob kept = FORM_BLOBS.get(path);
        if (kept != null) {
            return kept;
        }
        try {
            // Both sides are canonical, so ".." and links are resolved before the containment
            // check below.
            File uploadDir = getUploadDirectory(rtx).getCanonicalFile();
            path = StringUtils.removeStart(StringUtils.removeStart(path, "/"), uploadDir.getName() + "/");
            File file = new File(uploadDir, path).getCanonicalFile();
            // The appended separator keeps a sibling such as "upload2" from matching "upload", and
            // rejects the upload directory itself.
            if (!file.getPath().startsWith(uploadDir.getPath() + File.separator)) {
                throw new RTXException("The BLOB path '" + path + "' is outside the upload directory");
            }
            // A directory or a missing file gives null, not an error.
            return file.isFile() ? new FileBlob(file.getName(), file) : null;
        } catch (IOException e) {
            throw new RTXException("Unable to resolve the BLOB path '" + path + "'", e);
        }
    }

    /**
     * Returns the path that a link carries for a BLOB: a file in the upload directory by its path from
     * the work directory (upload directory name first), any other reference as its text.
     * @param ref the blob or reference
     * @param rtx the runtime manager
     * @return the path, or null
     * @throws RTXException if the path of the file cannot be read
     */
    public static String path(Object ref, RTXManager rtx) throws RTXException {
        if (ref instanceof FileBlob) {
            try {
                File uploadDir = getUploadDirectory(rtx).getCanonicalFile();
                String file = ((FileBlob) ref).getFile().getCanonicalPath();
                // A file outside the upload directory falls through to its string form.
                if (file.startsWith(uploadDir.getPath() + File.separator)) {
                    return uploadDir.getName() + "/"
                            + file.substring(uploadDir.getPath().length() + 1).replace(File.separatorChar, '/');
                }
            } catch (IOException e) {
                throw new RTXException("Unable to read the path of the BLOB " + ref, e);
            }
        }
        return BeanHelper.asString(ref);
    }
}
