/*
 * Unchecked exception whose message is always ERR_CSR_SIGNATURE; the no-argument form passes a
 * null cause.
 */
package com.renmetia.cryptotoken.activation.exception;

public class CSRSignatureError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CSRSignatureError() {
        this((Throwable)null);
    }

    public CSRSignatureError(Throwable cause) {
        super("ERR_CSR_SIGNATURE", cause);
    }

}
