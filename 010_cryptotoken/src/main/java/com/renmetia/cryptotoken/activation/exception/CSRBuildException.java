/*
 * Unchecked exception whose message is always ERR_CSR_BUILD; the no-argument form passes a null
 * cause.
 */
package com.renmetia.cryptotoken.activation.exception;

public class CSRBuildException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CSRBuildException() {
        this((Throwable)null);
    }

    public CSRBuildException(Throwable cause) {
        super("ERR_CSR_BUILD", cause);
    }
}
