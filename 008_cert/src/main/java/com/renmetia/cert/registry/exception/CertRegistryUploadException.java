/*
 * Unchecked wrapper for registry upload and download failures, always carrying the message
 * ERR_SSL_REGISTRY_UPLOAD. The no-argument form has a null cause.
 */
package com.renmetia.cert.registry.exception;

public class CertRegistryUploadException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    public CertRegistryUploadException() {
        this(null);
    }
    
    public CertRegistryUploadException(Throwable cause) {
        super("ERR_SSL_REGISTRY_UPLOAD", cause);
    }

}
