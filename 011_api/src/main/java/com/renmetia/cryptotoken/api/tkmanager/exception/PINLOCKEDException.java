/*
 * Unchecked error reporting a locked PIN or PUK; only the boolean constructor can set pin to true,
 * and isPuk is its negation.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class PINLOCKEDException extends RuntimeException {

	String msg;
	boolean pin = false;
	public PINLOCKEDException(String msg) {
		super(msg);
	}
	
	public PINLOCKEDException(){
		super("PUK LOCKED");
	}
	
	public PINLOCKEDException(boolean pin) {
		super(pin ? "PIN LOCKED" : "PUK LOCKED");
		this.pin = pin;
	}
	
	@Override
	public String getMessage() {
		// A null message, which only the String constructor can produce, reads as "PIN LOCKED".
		if(super.getMessage() == null)
			return "PIN LOCKED";
		else
			return super.getMessage();
	}
	public	boolean isPin() {
		return pin;
	}
	public boolean isPuk() {
		return !pin;
	}

}
