/*
 * Unchecked exception carrying a caller-supplied message rather than a fixed code; the
 * one-argument form sets a null cause.
 */
package com.renmetia.cryptotoken.activation.exception;

public class XmlDataError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XmlDataError(String message) {
        this(message, (Throwable)null);
    }

    public XmlDataError(String message, Throwable cause) {
        super(message, cause);
    }

}
