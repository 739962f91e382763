package com.garratro.billet.commonlib.network.queue.toolbox;

/**
 * Volley's buffer pool with the size Volley uses by default.
 */
public class ByteArrayPool extends com.android.volley.toolbox.ByteArrayPool {
    private static final int DEFAULT_POOL_SIZE = 4096;

    public ByteArrayPool() {
        super(DEFAULT_POOL_SIZE);
    }
}
