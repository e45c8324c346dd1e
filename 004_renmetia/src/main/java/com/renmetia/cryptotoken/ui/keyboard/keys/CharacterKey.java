package com.renmetia.cryptotoken.ui.keyboard.keys;

/**
 * Representa una tecla con caracter asociado.
 */
public abstract class CharacterKey extends ExtendedKey {

	/**
	 * @param resource Ruta al recurso de imagen de spritesheet de la tecla.
	 * @param xpositions Número de rodajas en horizontal del spritesheet.
	 * @param ypositions Número de rodajas en vertical del spritesheet.
	 */
	public CharacterKey(String resource, int xpositions, int ypositions) {
		// Slicing and mouse states come from ExtendedKey; subclasses only supply the character
		// through getCharacter.
		super(resource, xpositions, ypositions);
	}
	
	/**
	 * @return Caracter asociado a la tecla.
	 */
	public abstract char getCharacter();

}
