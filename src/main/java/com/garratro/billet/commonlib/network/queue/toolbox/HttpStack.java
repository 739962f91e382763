/*
 * Sends HTTP requests over HttpURLConnection. It passes everything to HurlStack except a DELETE
 * that carries a body, which it sends itself: it opens the connection, sets timeouts and headers,
 * and writes the body. It then gathers the status and headers into Volley's HttpResponse for
 * BasicNetwork to read.
 */
package com.garratro.billet.commonlib.network.queue.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HttpURLConnection stack (Volley's HurlStack). HurlStack sends no body with a DELETE; here a
 * DELETE's body is sent as a POST's is.
 */
public class HttpStack extends HurlStack {

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // Only a DELETE has its body fetched here; when getBody returns null, the DELETE goes
        // through HurlStack without a body as well.
        byte[] body = request.getMethod() == Request.Method.DELETE ? request.getBody() : null;
        if (body == null) {
            return super.executeRequest(request, additionalHeaders);
        }
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        // The request's own headers are put after the additional ones, so they win on a clash;
        // Content-Type is added only when neither set names one.
        Map<String, String> headers = new HashMap<>(additionalHeaders);
        headers.putAll(request.getHeaders());
        headers.putIfAbsent("Content-Type", request.getBodyContentType());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.setRequestMethod("DELETE");
        // Output must be enabled before the stream is opened, or HttpURLConnection refuses to
        // write the body.
        connection.setDoOutput(true);
        try (OutputStream out = createOutputStream(request, connection, body.length)) {
            out.write(body);
        }
        int status = connection.getResponseCode();
        List<Header> responseHeaders = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key; it is not a header, so it
            // is left out.
            if (field.getKey() == null) {
                continue;
            }
            for (String value : field.getValue()) {
                responseHeaders.add(new Header(field.getKey(), value));
            }
        }
        // The body stream is left open for BasicNetwork to read; getContentLength is -1 when the
        // reply gives no length.
        return new HttpResponse(status, responseHeaders, connection.getContentLength(), createInputStream(request, connection));
    }
}
