/*
 * Unchecked error for subject fields that break character or length rules; the no-argument form
 * reports "ERR_SUBJECT_FIELD_FORMAT" with no cause.
 */
package com.renmetia.cert.profile.attributes.encoding.exception;

public class SubjectFieldEncodingException extends RuntimeException {

	public SubjectFieldEncodingException(){
		// The cast selects the Throwable constructor rather than the String one, so the default
		// error key is used.
		this((Throwable)null);
	}
	public SubjectFieldEncodingException(String msg){
		super(msg);
	}
	public SubjectFieldEncodingException(String msg, Throwable e){
		super(msg, e);
	}
	public SubjectFieldEncodingException(Throwable e){
		super("ERR_SUBJECT_FIELD_FORMAT",e);
	}
}
