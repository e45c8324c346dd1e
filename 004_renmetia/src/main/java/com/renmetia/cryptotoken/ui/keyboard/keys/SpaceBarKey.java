package com.renmetia.cryptotoken.ui.keyboard.keys;

/**
 * Representa un recorte de una spritesheet 
 * donde se representa el efecto de un cambio
 * de estado en el eje Y, pulsación.
 */
public class SpaceBarKey extends ExtendedKey {
	
	/** Caracter que representa el espacio */
	char space = ' ';
	
	/**
	 * @param resource Ruta de imagen base.
	 */
	public SpaceBarKey(String resource) {
		super(resource, 1, 3);
		// Set after super(). The mouse handlers read this flag when events fire, so the states
		// move down the 3 rows.
		xtranslation = false;
	}

}
