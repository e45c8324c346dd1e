/*
 * Unchecked exception whose message is always ERR_PARSE_XML; the no-argument form passes a null
 * cause.
 */
package com.renmetia.cryptotoken.activation.exception;

public class ParseXmlError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseXmlError() {
        this((Throwable)null);
    }

    public ParseXmlError(Throwable cause) {
        super("ERR_PARSE_XML", cause);
    }
}
