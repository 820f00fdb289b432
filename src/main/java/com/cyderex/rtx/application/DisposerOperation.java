package com.cyderex.rtx.application;

import com.cyderex.data.DisposerProvider;

/**
 * The background operation that frees the resources of a disposer provider.
 */
public class DisposerOperation implements Runnable {

    private final DisposerProvider provider;

    /**
     * Constructor.
     * @param provider the provider
     */
    public DisposerOperation(DisposerProvider provider) {
        this.provider = provider;
    }

    public void run() {
        // The disposer is fetched when the operation runs, not when it is created.
        provider.getDisposer().run();
    }
}
