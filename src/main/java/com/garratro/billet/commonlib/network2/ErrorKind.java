/*
 * Error categories; ApiException's factories create only NETWORK, UNEXPECTED_RESPONSE and
 * REQUEST_SPECIFIC.
 */
package com.garratro.billet.commonlib.network2;

public enum ErrorKind {
    NETWORK,
    UNEXPECTED_RESPONSE,
    ACCOUNT_LOCKED,
    BAD_PASSWORD,
    REQUEST_SPECIFIC
}
