package com.cyderex.commons.base;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A thread-local whose values are all removed from the current thread by
 * {@link #cleanupCurrentThread()}, so that pooled threads keep no state.
 * @param <T> the value type
 */
public class SafeThreadLocal<T> extends ThreadLocal<T> {
    /**
     * Copy-on-write so that cleanupCurrentThread can iterate while other threads construct and
     * register new instances.
     */
    private static final Set<SafeThreadLocal<?>> INSTANCES = new CopyOnWriteArraySet<SafeThreadLocal<?>>();

    /** Constructor. */
    public SafeThreadLocal() {
        INSTANCES.add(this);
    }

    /**
     * Removes the values of every safe thread-local from the current thread.
     */
    public static void cleanupCurrentThread() {
        for (SafeThreadLocal<?> local : INSTANCES) {
            // Removes only the calling thread's value; other threads keep theirs.
            local.remove();
        }
    }
}
