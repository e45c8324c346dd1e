/*
 * Unchecked exception for failed registry downloads. A cause given without a message gets
 * ERR_REGISTRY_DOWNLOAD_REQUEST as the message.
 */
package com.renmetia.cert.registry.client.exception;

public class CertRegistryDownloadException extends RuntimeException {

	public CertRegistryDownloadException(){
		// Delegates to the cause constructor, so it also carries ERR_REGISTRY_DOWNLOAD_REQUEST,
		// with a null cause.
		this((Throwable)null);
	}
	public CertRegistryDownloadException(String msg){
		super(msg);
	}
	public CertRegistryDownloadException(String msg, Throwable e){
		super(msg, e);
	}
	public CertRegistryDownloadException(Throwable e){
		super("ERR_REGISTRY_DOWNLOAD_REQUEST", e);
	}
	
}
