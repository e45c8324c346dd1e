package com.renmetia.cryptotoken.ui.keyboard.keys;

/**
 * Representa un número pintado con la imagen
 * de una rodaja de un spritesheet de 3 rodajas
 * en horizontal.
 */
public class NumberKey extends CharacterKey {
	
	/** Número que representa la tecla */
	protected int number;
	
	/**
	 * @param resource Ruta al recurso de imagen del número.
	 * @param number Número.
	 * @throws NumberFormatException si el {@link NumberKey#number} es mayor que 9. 
	 */
	public NumberKey(String resource, int number) {
		super(resource, 3, 1);
		this.number = number;
		// This check runs only after the image has already been loaded.
		if (number >= 10) throw new NumberFormatException();
	}

	@Override
	public char getCharacter() {
		// For 0 to 9 this is the digit itself: 7 gives '7'.
		return Integer.valueOf(number).toString().charAt(0);
	}

}
