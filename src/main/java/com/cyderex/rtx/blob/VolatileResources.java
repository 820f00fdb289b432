package com.cyderex.rtx.blob;

import com.cyderex.log.Log;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The files generated for a user (report PDFs, Excel files, uploads), kept in the session scope
 * (or the request scope when there is no session yet) and deleted when the session ends.
 */
public final class VolatileResources {

    /**
     * The key under which the set of files lives in a scoped context.
     */
    private static final String KEY = "com.cyderex.rtx.blob.VOLATILE_RESOURCES";

    /** Constructor. */
    private VolatileResources() {
    }

    /**
     * Registers a generated file in the session scope of a navigation context, or in its request
     * scope when it has no session; without either, the file is deleted when the JVM exits.
     * @param context the navigation context, or null
     * @param file the file
     */
    public static void register(NavigationContext context, File file) {
        ScopedContext scoped = null;
        if (context != null) {
            scoped = context.getSessionContext();
            // The session scope is preferred. Files kept in the request scope reach the session
            // only through mergeVolatileResources.
            if (scoped == null) {
                scoped = context.getScopedContext(Scope.REQUEST);
            }
        }
        if (scoped == null) {
            // With no scope to own the file, it lives until the JVM exits.
            file.deleteOnExit();
        } else {
            files(scoped).add(file);
        }
    }

    /**
     * Moves the files registered in a request scope to a session scope.
     * @param requestContext the request scoped context, or null
     * @param sessionContext the session scoped context, or null
     */
    @SuppressWarnings("unchecked")
    public static void mergeVolatileResources(ScopedContext requestContext, ScopedContext sessionContext) {
        if (requestContext == null || sessionContext == null) {
            return;
        }
        // Removing the set moves the files once. A second call finds nothing to merge.
        Set<File> requestFiles = (Set<File>) requestContext.remove(KEY);
        if (requestFiles != null) {
            Set<File> sessionFiles = files(sessionContext);
            // A synchronized set must be locked by hand while it is iterated, and addAll iterates
            // it.
            synchronized (requestFiles) {
                sessionFiles.addAll(requestFiles);
            }
        }
    }

    /**
     * Deletes the files registered in a scoped context and forgets them.
     * @param context the scoped context, usually the session's, or null
     * @param log the log that reports the deletions, or null
     */
    @SuppressWarnings("unchecked")
    public static void deleteVolatileResources(ScopedContext context, Log log) {
        // Removing first means a file registered afterwards goes into a fresh set and is not
        // deleted by this call.
        Set<File> files = context == null ? null : (Set<File>) context.remove(KEY);
        if (files == null) {
            return;
        }
        List<File> toDelete;
        synchronized (files) {
            // Copy under the lock, then delete outside it, so slow deletions do not block
            // registrations.
            toDelete = new ArrayList<File>(files);
        }
        for (File file : toDelete) {
            if (file.delete()) {
                if (log != null && log.isDebugEnabled()) {
                    log.debug("Deleted volatile resource " + file);
                }
            } else if (file.exists() && log != null) {
                log.warn("Unable to delete volatile resource " + file);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<File> files(ScopedContext context) {
        // Locking the context keeps two threads from each installing a set and losing the files of
        // one.
        synchronized (context) {
            Set<File> files = (Set<File>) context.get(KEY);
            if (files == null) {
                files = Collections.synchronizedSet(new LinkedHashSet<File>());
                context.set(KEY, files);
            }
            return files;
        }
    }
}
