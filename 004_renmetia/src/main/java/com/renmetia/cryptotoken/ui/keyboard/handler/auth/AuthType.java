package com.renmetia.cryptotoken.ui.keyboard.handler.auth;

/**
 * Tipo de autentificación aceptada.
 */
public enum AuthType {
	/** Solo puede identificarse por pin */
	PIN,
	/** Solo puede identificarse por huella */
	FINGER_PRINT,
	/** Puede identificarse por cualquiera de las 2 categorías */
	BOTH
}
