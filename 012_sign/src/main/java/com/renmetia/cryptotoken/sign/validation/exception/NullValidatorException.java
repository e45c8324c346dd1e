/*
 * Unchecked exception whose message defaults to the code ERR_NULL_VALIDATOR. Constructors that are
 * given a message use that text instead.
 */
package com.renmetia.cryptotoken.sign.validation.exception;

public class NullValidatorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NullValidatorException() {
        this("ERR_NULL_VALIDATOR");
    }

    public NullValidatorException(String msg) {
        super(msg);
    }

    public NullValidatorException(String msg, Throwable e) {
        super(msg, e);
    }

    /**
     * Keeps the code as the message and attaches the cause.
     */
    public NullValidatorException(Throwable e) {
        super("ERR_NULL_VALIDATOR", e);
    }

}
