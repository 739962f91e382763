package com.garratro.billet.commonlib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.network.http.NetworkError;
import com.garratro.billet.commonlib.network.http.ParseError;
import com.garratro.billet.commonlib.network.http.RetryConfig;
import com.garratro.billet.commonlib.network.http.request.ApiRequest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubs.host.HostRunner;

/** The app's request queue and the errors it hands on, with a server whose first answer is late. */
@RunWith(HostRunner.class)
public class RequestQueueTest {
    private final AtomicInteger attempts = new AtomicInteger();
    private HttpServer server;

    @Before
    public void startASlowServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                if (attempts.incrementAndGet() == 1) Thread.sleep(3000);
                byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception ignored) {
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Object send(RetryConfig retry) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        ApiRequest request = new ApiRequest(Request.Method.GET,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/", outcome::set, outcome::set);
        request.setRetryPolicy(retry);
        App.getRequestQueue().add(request);
        return BilletApiTest.awaitValue(outcome);
    }

    @Test
    public void aTimedOutAttemptIsRetried() {
        assertEquals("ok", send(new RetryConfig(500, 1, 1.0f)));
        assertEquals(2, attempts.get());
    }

    @Test
    public void aTimeoutWithNoRetryLeftIsANetworkError() {
        ApiError error = ApiError.fromThrowable((NetworkError) send(new RetryConfig(500, 0, 1.0f)));
        assertEquals(1, attempts.get());
        assertEquals(0, error.getHttpStatus());
        assertFalse(error.isAuthError());
        assertEquals(StringIds.ERROR_NETWORK, error.getMessageRes());
    }

    private static ApiError tokenReply(String body) {
        return ApiError.fromThrowable(new NetworkError(new AuthFailureError(new com.android.volley.NetworkResponse(
                400, body.getBytes(StandardCharsets.UTF_8), false, 0, Collections.emptyList()))));
    }

    @Test
    public void loginRepliesTellALockedAccountFromAWrongPassword() {
        ApiError locked = tokenReply("{\"error\":\"invalid_grant\",\"error_description\":\"User account is locked\"}");
        assertTrue(locked.isPinRequired());
        assertFalse(locked.isInvalidCredentials());
        ApiError wrong = tokenReply("{\"error\":\"invalid_grant\",\"error_description\":\"Bad credentials\"}");
        assertFalse(wrong.isPinRequired());
        assertTrue(wrong.isInvalidCredentials());
        // an unreadable reply is neither, and says so
        ApiError unreadable = ApiError.fromThrowable(new ParseError(new JSONException("bad")));
        assertFalse(unreadable.isAuthError() || unreadable.isInvalidCredentials());
        assertEquals(StringIds.defaultError, unreadable.getMessageRes());
    }
}
