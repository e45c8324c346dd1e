/*
 * Unchecked exception whose message is always ERR_WRONG_FILE_PASSWORD, whichever constructor is
 * used; the cause may be null.
 */
package com.renmetia.cryptotoken.activation.exception;

public class SigDecodingError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SigDecodingError() {
        this((Throwable)null);
    }

    public SigDecodingError(Throwable cause) {
        super("ERR_WRONG_FILE_PASSWORD", cause);
    }
}
