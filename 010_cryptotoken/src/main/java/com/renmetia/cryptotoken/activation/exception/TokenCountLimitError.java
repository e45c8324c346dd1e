/*
 * Unchecked exception whose message is always ERR_TOKEN_COUNT_LIMIT; the no-argument constructor
 * passes a null cause.
 */
package com.renmetia.cryptotoken.activation.exception;

public class TokenCountLimitError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TokenCountLimitError() {
        this((Throwable)null);
    }

    public TokenCountLimitError(Throwable cause) {
        super("ERR_TOKEN_COUNT_LIMIT", cause);
    }
}
