/*
 * Unchecked exception whose message is ERR_TOKEN_DONT_ACCEPT_PROFILE: followed by the profile; for
 * example, profile X gives ERR_TOKEN_DONT_ACCEPT_PROFILE:X.
 */
package com.renmetia.cryptotoken.activation.exception;

public class TokenProfileError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TokenProfileError(String profile) {
        this(profile, (Throwable)null);
    }

    public TokenProfileError(String profile, Throwable cause) {
        super("ERR_TOKEN_DONT_ACCEPT_PROFILE:" + profile, cause);
    }
}
