package com.renmetia.cryptotoken.tkmanager.dto;

/**
 * Resultado de un intento de login: el valor obtenido o el error producido.
 */
public class LoginResult<R> {

	private R result;
	private Throwable error;

	public LoginResult(R result) {
		this.result = result;
	}

	public LoginResult(Throwable error) {
		this.error = error;
	}

	public R getResult() {
		return result;
	}

	public Throwable getError() {
		return error;
	}
}
