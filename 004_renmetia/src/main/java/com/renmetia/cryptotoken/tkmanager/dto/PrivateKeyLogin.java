package com.renmetia.cryptotoken.tkmanager.dto;

/**
 * PIN introducido por el usuario para acceder a la llave privada.
 */
public class PrivateKeyLogin {

	private char[] pin;
	private Throwable error;

	public PrivateKeyLogin(char[] pin) {
		this.pin = pin;
	}

	public char[] getPin() {
		return pin;
	}

	public Throwable getError() {
		return error;
	}
}
