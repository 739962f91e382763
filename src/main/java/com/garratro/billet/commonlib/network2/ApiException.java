/*
 * Error value passed to ResultListener, created only through three factories that each fix its
 * ErrorKind. The Throwable message is always the same fixed text; status (HTTP code), code (server
 * code) and details carry the specifics.
 */
package com.garratro.billet.commonlib.network2;

public class ApiException extends Throwable {

    private final ErrorKind kind;
    private final int status;
    private final int code;
    private final String details;

    private ApiException(ErrorKind kind, int status, int code, String details) {
        super("Request execute error");
        this.kind = kind;
        this.status = status;
        this.code = code;
        this.details = details;
    }

    public static ApiException requestFailure(int status, int code, String details) {
        return new ApiException(ErrorKind.REQUEST_SPECIFIC, status, code, details);
    }

    /**
     * No HTTP response exists here, so status and code are both 0.
     */
    public static ApiException networkFailure(String details) {
        return new ApiException(ErrorKind.NETWORK, 0, 0, details);
    }

    public static ApiException unexpectedResponse(int status, String details) {
        return new ApiException(ErrorKind.UNEXPECTED_RESPONSE, status, 0, details);
    }
}
