/*
 * Unchecked exception for a rejected validity time unit; constructors without a message use the
 * code ERR_INVALID_TIME_UNIT.
 */
package com.renmetia.cert.profile.exception;

public class InvalidTimeUnitException extends RuntimeException {

    public InvalidTimeUnitException() {
        // Delegates with a null cause.
        this("ERR_INVALID_TIME_UNIT",null);
    }

    public InvalidTimeUnitException(String msg) {
        super(msg);
    }

    public InvalidTimeUnitException(String msg, Throwable e) {
        super(msg, e);
    }

    public InvalidTimeUnitException(Throwable e) {
        super("ERR_INVALID_TIME_UNIT", e);
    }
}
