package com.garratro.billet.commonlib.network;

import androidx.annotation.StringRes;

import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.network.http.NetworkError;
import com.garratro.billet.commonlib.network.http.ParseError;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The failure of a BilletApi call as its listener gets it: the HTTP status (0 when no reply came),
 * the server's numeric "code" (0 when it sent none), the OAuth "error" of the reply, and the
 * string resource the screens show for it.
 */
public class ApiError extends Throwable {

    private final int httpStatus;
    private final int code;
    private final String error;
    private final String description;

    private ApiError(Throwable cause, int httpStatus, int code, JSONObject body) {
        super(messageOf(cause, httpStatus, body), cause);
        this.httpStatus = httpStatus;
        this.code = code;
        this.error = body == null ? "" : body.optString("error");
        this.description = body == null ? "" : body.optString("error_description");
    }

    /** A failure on this side, before or after the exchange (building a body, reading a reply). */
    public static ApiError fromException(Exception exception) {
        return fromThrowable(exception);
    }

    /** A failed request; code is the server's "code" as the caller read it from the reply. */
    public static ApiError fromResponse(NetworkError networkError, int code) {
        return new ApiError(networkError, statusOf(networkError), code, bodyOf(networkError));
    }

    /** Any failure; a reply that came with it gives the status, "code" and "error". */
    public static ApiError fromThrowable(Throwable throwable) {
        JSONObject body = throwable instanceof NetworkError ? bodyOf((NetworkError) throwable) : null;
        return new ApiError(throwable,
                throwable instanceof NetworkError ? statusOf((NetworkError) throwable) : 0,
                body == null ? 0 : body.optInt("code"), body);
    }

    private static int statusOf(NetworkError networkError) {
        return networkError != null && networkError.response != null ? networkError.response.statusCode : 0;
    }

    /** The reply's JSON object, or null when there was no reply or it isn't a JSON object. */
    private static JSONObject bodyOf(NetworkError networkError) {
        try {
            return new JSONObject(new String(networkError.response.data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String messageOf(Throwable cause, int httpStatus, JSONObject body) {
        if (body != null) {
            for (String key : new String[]{"message", "error_description", "error"}) {
                if (!body.optString(key).isEmpty()) {
                    return body.optString(key);
                }
            }
        }
        if (httpStatus != 0) {
            return "HTTP " + httpStatus;
        }
        return cause == null ? null : String.valueOf(cause.getMessage());
    }

    /** The server's error code, e.g. 4 not found or invalid, 5 current account, 9 already exists. */
    public int getCode() {
        return code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public int getStatusCode() {
        return getHttpStatus();
    }

    /** The access token was refused (HTTP 401) or logging in again failed. */
    public boolean isUnauthorized() {
        return httpStatus == 401 || "invalid_token".equals(error) || "invalid_grant".equals(error);
    }

    public boolean isAuthError() {
        return isUnauthorized();
    }

    /** The login was refused for its password or user name. */
    public boolean isInvalidCredentials() {
        return "invalid_grant".equals(error) && !isPinRequired();
    }

    /** The login was refused because the account is locked: it has to be restored by SMS code. */
    public boolean isPinRequired() {
        return "invalid_grant".equals(error) && description.toLowerCase().contains("locked");
    }

    /** The text for this failure. */
    @StringRes
    public int getMessageRes() {
        if (isInvalidCredentials()) {
            return StringIds.invalid_credentials_error;
        }
        if (isUnauthorized()) {
            return StringIds.login_error;
        }
        if (httpStatus != 0) {
            return StringIds.requestError;
        }
        if (getCause() instanceof ParseError) {
            return StringIds.defaultError;
        }
        return getCause() instanceof NetworkError ? StringIds.ERROR_NETWORK : StringIds.ERROR_UNKNOWN;
    }

    @StringRes
    public int getMessageResId() {
        return getMessageRes();
    }

    @StringRes
    public int getMessageId() {
        return getMessageRes();
    }

    public void log() {
        AuditEvent.logException(this);
    }
}
