package com.renmetia.cryptotoken.auth;

public class PasswordContainerFactory {
	
	/**
	 * Construye el contenedor de passwords.
	 */
	public static PasswordContainer getContainer(){
		// Each call returns a new container, so callers never share one.
		return new PasswordBasicContainer();
	}

}
