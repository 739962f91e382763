package com.garratro.billet.commonlib.network.http;

/**
 * The result callbacks under the names BilletApi implements; they are RequestResult's listeners.
 */
public final class ResponseCallbacks {

    private ResponseCallbacks() {
    }

    public interface ResponseListener<T> extends RequestResult.Listener<T> {
    }

    public interface ErrorListener extends RequestResult.ErrorListener {
    }
}
