package com.cyderex.data;

/**
 * A session value whose resources are freed in the background when its session ends.
 */
public interface DisposerProvider {

    /**
     * Returns the task that frees the resources.
     * @return the disposer
     */
    Runnable getDisposer();
}
