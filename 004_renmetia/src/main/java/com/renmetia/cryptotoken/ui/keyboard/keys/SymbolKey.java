package com.renmetia.cryptotoken.ui.keyboard.keys;

/**
 * Representa un símbolo pintado con la imagen
 * de una rodaja de un spritesheet de 3 rodajas
 * en horizontal.
 */
public class SymbolKey extends CharacterKey {

	/**
	 * Símbolo asociado a la tecla.
	 */
	private char symbol; 
	
	/**
	 * @param resource Ruta a la imagen del spritesheet de la tecla.
	 * @param symbol Símbolo asociado a la tecla.
	 */
	public SymbolKey(String resource, char symbol) {
		// The sheet has 3 horizontal slices for the mouse states; the character comes from the
		// caller, not from the image.
		super(resource, 3, 1);
		this.symbol = symbol;
	}

	@Override
	public char getCharacter() {
		return symbol;
	}

}
