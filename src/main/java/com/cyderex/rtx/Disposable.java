package com.cyderex.rtx;

/**
 * A session value that frees resources when its session ends.
 */
public interface Disposable {

    /**
     * Frees the resources.
     * @throws Exception if they cannot be freed
     */
    void dispose() throws Exception;
}
