package com.garratro.billet.commonlib.network.queue;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.garratro.billet.commonlib.network.queue.toolbox.BasicNetwork;
import com.garratro.billet.commonlib.network.queue.toolbox.HttpStack;

/**
 * The app's request queue: Volley's RequestQueue with no response cache, whose network sends
 * every request through the given stack. add, cancelAll(tag), start and stop are Volley's.
 */
public class NetworkRequestQueue extends RequestQueue {

    public NetworkRequestQueue(HttpStack stack, BasicNetwork network, int threadPoolSize) {
        super(new NoCache(), network.useStack(stack), threadPoolSize);
    }
}
