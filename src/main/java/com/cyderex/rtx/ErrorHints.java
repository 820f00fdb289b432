package com.cyderex.rtx;

import java.util.List;

/**
 * An error that carries hints to solve it.
 */
public interface ErrorHints {

    /**
     * Returns the hints.
     * @return the hints
     */
    List<String> getHints();
}
