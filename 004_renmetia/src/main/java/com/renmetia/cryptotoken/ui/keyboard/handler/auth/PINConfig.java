package com.renmetia.cryptotoken.ui.keyboard.handler.auth;

/**
 * Posibles configuraciones del pin.
 */
public enum PINConfig {
	/** 
	 * El pin no se borra automaticamente, unicamente se borra si el propio usuario lo hace a mano 
	 */
	DONT_ERASE, 
	/**
	 * El pin se borra automáticamente al cabo de X segundos
	 */
	ERASE_AFTER_SECS,
	/** 
	 * El pin se borra de inmediato, despues de cada intento
	 */
	ERASE_INMEDIATLY
}
