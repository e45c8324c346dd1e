/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.renmetia.cert.utils;

class UnOrdenableException extends Exception {

    public UnOrdenableException(String mesage) {
        super(mesage);
    }
}
