package com.garratro.billet.commonlib.network.http;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Timeout and retries of a request: each attempt waits timeoutMs, times backoffMultiplier for
 * every retry before it (1.0 keeps the same timeout), and a failed attempt is retried while
 * maxRetries are left.
 */
public class RetryConfig implements RetryPolicy {

    private final int maxRetries;
    private final float backoffMultiplier;
    private int currentTimeoutMs;
    private int retryCount;

    public RetryConfig(int timeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return retryCount;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        if (retryCount >= maxRetries) {
            throw error;
        }
        retryCount++;
        currentTimeoutMs = (int) (currentTimeoutMs * backoffMultiplier);
    }
}
