/*
 * Unchecked exception with the fixed message ERR_NULL_CSR; the no-argument constructor leaves the
 * cause null.
 */
package com.renmetia.cryptotoken.activation.exception;

public class NullCSRError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NullCSRError() {
        this((Throwable)null);
    }

    public NullCSRError(Throwable cause) {
        super("ERR_NULL_CSR", cause);
    }
}
