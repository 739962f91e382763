/*
 * Turns a reply's bytes into a String and hands it to a single result listener on the main thread.
 * The network thread parses, the main thread delivers, and cancel may come from any thread, so the
 * listener reference is read and cleared under a shared lock.
 */
package com.garratro.billet.commonlib.network.http.request;

import com.garratro.billet.commonlib.network.http.BaseRequest;
import com.garratro.billet.commonlib.network.http.NetworkResponse;
import com.garratro.billet.commonlib.network.http.RequestResult;
import com.garratro.billet.commonlib.network.http.toolbox.HeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A request whose reply is delivered as text, decoded with the reply's charset.
 */
public class ApiRequest extends BaseRequest<String> {

    /**
     * Guards the listener field between the main thread that delivers and whichever thread calls
     * cancel.
     */
    private final Object lock = new Object();

    private RequestResult.Listener<String> listener;

    public ApiRequest(int method, String url, RequestResult.Listener<String> listener, RequestResult.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected RequestResult<String> parseResponse(NetworkResponse response) {
        String text;
        try {
            // Uses the charset named in Content-Type, or ISO-8859-1 when none is named; a charset
            // name Java does not know falls back to the platform default below.
            text = new String(response.data, HeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        return RequestResult.success(text, HeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResult(String response) {
        RequestResult.Listener<String> listener;
        // Reads the field once under the lock, then calls it outside, so a concurrent cancel
        // cannot null it between the check and the call.
        synchronized (lock) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /** After cancel neither the result nor the error reaches a listener. */
    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            listener = null;
        }
    }
}
