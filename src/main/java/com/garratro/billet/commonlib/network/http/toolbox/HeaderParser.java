package com.garratro.billet.commonlib.network.http.toolbox;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.garratro.billet.commonlib.network.http.NetworkResponse;

import java.util.Map;

/**
 * Reads the charset and the cache headers of a reply (Volley's HttpHeaderParser).
 */
public final class HeaderParser {

    private HeaderParser() {
    }

    /** The charset named in Content-Type, else ISO-8859-1 as HTTP's default. */
    public static String parseCharset(Map<String, String> headers) {
        return HttpHeaderParser.parseCharset(headers);
    }

    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        return HttpHeaderParser.parseCacheHeaders(response);
    }
}
