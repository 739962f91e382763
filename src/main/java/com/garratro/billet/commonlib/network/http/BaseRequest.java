package com.garratro.billet.commonlib.network.http;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * A request of the app's queue (a Volley Request): the queue's network thread sends it and hands
 * the reply to parseResponse; the result or the error reaches its listeners on the main thread,
 * unless the request was cancelled.
 */
public abstract class BaseRequest<T> extends Request<T> {

    public BaseRequest(int method, String url, RequestResult.ErrorListener errorListener) {
        super(method, url, errorListener == null ? null : error -> errorListener.onErrorResponse(NetworkError.from(error)));
    }

    /** Reads a successful reply; runs on the network thread. */
    protected abstract RequestResult<T> parseResponse(NetworkResponse response);

    /** Hands a parsed result to the listener; runs on the main thread. */
    protected abstract void deliverResult(T response);

    @Override
    protected final Response<T> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        return parseResponse(new NetworkResponse(response)).toResponse();
    }

    @Override
    protected final void deliverResponse(T response) {
        deliverResult(response);
    }
}
