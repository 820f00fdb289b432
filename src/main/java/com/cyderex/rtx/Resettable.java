package com.cyderex.rtx;

/**
 * An object whose cached state can be dropped.
 */
public interface Resettable {

    /**
     * Drops the cached state.
     */
    void reset();
}
