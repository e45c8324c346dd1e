/*
 * Unchecked exception whose message is always ERR_NON_QSCD_TOKEN; the no-argument form passes a
 * null cause.
 */
package com.renmetia.cryptotoken.activation.exception;

public class NonQSCDTokenError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NonQSCDTokenError() {
        this((Throwable)null);
    }

    public NonQSCDTokenError(Throwable cause) {
        super("ERR_NON_QSCD_TOKEN", cause);
    }
}
