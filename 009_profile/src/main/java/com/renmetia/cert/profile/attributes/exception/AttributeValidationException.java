/*
 * Unchecked error for attribute values that are rejected, such as missing PSD2 fields; the
 * no-argument form reports "ERR_ATTRIBUTE_VALIDATION" with no cause.
 */
package com.renmetia.cert.profile.attributes.exception;

public class AttributeValidationException extends RuntimeException {

	public AttributeValidationException(){
		this((Throwable)null);
	}
	public AttributeValidationException(String msg){
		super(msg);
	}
	public AttributeValidationException(String msg, Throwable e){
		super(msg, e);
	}
	public AttributeValidationException(Throwable e){
		super("ERR_ATTRIBUTE_VALIDATION",e);
	}
}
