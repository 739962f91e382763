package com.garratro.billet.commonlib.network.http;

import com.android.volley.Cache;
import com.android.volley.Response;

/**
 * What a request made of its reply: the parsed result with its cache entry, or the error.
 */
public class RequestResult<T> {

    /** Receives the parsed result of a request, on the main thread. */
    public interface Listener<T> {
        void onResponse(T response);
    }

    /** Receives the failure of a request, on the main thread. */
    public interface ErrorListener {
        void onErrorResponse(NetworkError error);
    }

    private final T result;
    private final Cache.Entry cacheEntry;
    private final NetworkError error;

    private RequestResult(T result, Cache.Entry cacheEntry, NetworkError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> RequestResult<T> success(T result, Cache.Entry cacheEntry) {
        return new RequestResult<>(result, cacheEntry, null);
    }

    public static <T> RequestResult<T> error(NetworkError error) {
        return new RequestResult<>(null, null, error);
    }

    Response<T> toResponse() {
        return error != null ? Response.error(error) : Response.success(result, cacheEntry);
    }
}
