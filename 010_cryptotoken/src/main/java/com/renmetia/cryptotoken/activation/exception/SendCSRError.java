/*
 * Unchecked exception with the fixed message ERR_SEND_CSR; the no-argument constructor leaves the
 * cause null.
 */
package com.renmetia.cryptotoken.activation.exception;

public class SendCSRError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SendCSRError() {
        this((Throwable)null);
    }

    public SendCSRError(Throwable cause) {
        super("ERR_SEND_CSR", cause);
    }

}
