package com.garratro.billet.commonlib.network.queue.toolbox;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * Performs requests with Volley's BasicNetwork (retries, status handling, pooled buffers) over the
 * stack that the queue hands in.
 */
public class BasicNetwork implements Network {
    private final ByteArrayPool pool;
    private Network network;

    public BasicNetwork(ByteArrayPool pool) {
        this.pool = pool;
    }

    public BasicNetwork useStack(HttpStack stack) {
        network = new com.android.volley.toolbox.BasicNetwork(stack, pool);
        return this;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        return network.performRequest(request);
    }
}
