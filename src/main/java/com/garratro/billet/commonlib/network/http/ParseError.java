package com.garratro.billet.commonlib.network.http;

/**
 * A reply whose body could not be read as the request expects.
 */
public class ParseError extends NetworkError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
