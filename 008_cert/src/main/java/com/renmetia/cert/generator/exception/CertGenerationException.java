/*
 * An unchecked error for generation failures; the cause-only and no-argument constructors use
 * ERR_SSL_GENERATION as the message.
 */
package com.renmetia.cert.generator.exception;

public class CertGenerationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CertGenerationException() {
        // The cast selects the Throwable constructor, so this also gets ERR_SSL_GENERATION, with a
        // null cause.
        this((Throwable) null);
    }

    public CertGenerationException(String msg) {
        super(msg);
    }

    public CertGenerationException(String msg, Throwable e) {
        super(msg, e);
    }

    public CertGenerationException(Throwable e) {
        super("ERR_SSL_GENERATION", e);
    }

}
