package com.garratro.billet.commonlib.network.http;

/**
 * A raw HTTP reply (status code, body bytes, headers): Volley's NetworkResponse under the name the
 * request classes read.
 */
public class NetworkResponse extends com.android.volley.NetworkResponse {

    public NetworkResponse(com.android.volley.NetworkResponse response) {
        super(response.statusCode, response.data, response.notModified, response.networkTimeMs, response.allHeaders);
    }
}
