package com.renmetia.cryptotoken.credentials;

import com.renmetia.cryptotoken.credentials.impl.CredentialsControllerImpl;

/**
 * Métodos de construcción de un controlador de credenciales.
 */
public interface CredentialsControllerFactory {

	/**
	 * Construye un controlador de credenciales por defecto.
	 * Utiliza el manejador de credenciales por defecto.
	 * 
	 * @return CredentialsController
	 */
	static CredentialsController buildDefault() {
		// Each call returns a new controller, using the default credentials handler.
		return new CredentialsControllerImpl();
	}

	/**
	 * Construye un controlador de credenciales con el manejador proporcionado por parametro.
	 * 
	 * @param credentialsHandler
	 * @return CredentialsController
	 */
	static CredentialsController build(CredentialsHandler credentialsHandler) {
		// The given handler is passed through to the new controller as is.
		return new CredentialsControllerImpl(credentialsHandler);
	}
}
