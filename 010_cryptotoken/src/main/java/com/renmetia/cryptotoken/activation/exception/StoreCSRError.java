/*
 * Unchecked exception whose message is always ERR_SEND_CSR; the no-argument form passes a null
 * cause.
 */
package com.renmetia.cryptotoken.activation.exception;

public class StoreCSRError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StoreCSRError() {
        this((Throwable)null);
    }

    public StoreCSRError(Throwable cause) {
        super("ERR_SEND_CSR", cause);
    }

}
