/*
 * Checked exception carrying a caller-supplied message; StoreUtils.getRoots throws it when an
 * issuer is missing from the keystore.
 */
package com.renmetia.cert.utils;

class NotInStoreException extends Exception {

    public NotInStoreException(String mesage) {
        super(mesage);
    }
}
