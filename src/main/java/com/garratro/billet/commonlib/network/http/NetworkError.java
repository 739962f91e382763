package com.garratro.billet.commonlib.network.http;

import com.android.volley.VolleyError;

/**
 * A failed request: a transport failure (timeout, no connection), an HTTP error status, or a reply
 * that could not be parsed. response is the server's reply, null when none came.
 */
public class NetworkError extends VolleyError {

    public final NetworkResponse response;

    public NetworkError(Throwable cause) {
        super(cause);
        response = null;
    }

    /** Wraps an error of the queue, keeping its reply and its kind as the cause. */
    public NetworkError(VolleyError error) {
        super(error);
        response = error.networkResponse == null ? null : new NetworkResponse(error.networkResponse);
    }

    static NetworkError from(VolleyError error) {
        return error instanceof NetworkError ? (NetworkError) error : new NetworkError(error);
    }
}
