package com.renmetia.cryptotoken.ui.keyboard.keys;

/**
 * Representa una letra pintada con la imagen
 * de una rodaja de un spritesheet de 3 columnas
 * y 2 filas.
 */
public class LetterKey extends CharacterKey implements Comparable<LetterKey> {

	/** Caracter que corresponde a la tecla */
	protected char character;
	
	/**
	 * @param resource Ruta al recurso de imagen de la letra.
	 * @param character Caracter de la letra.
	 */
	public LetterKey(String resource, char character) {
		// The sheet has 3 columns for normal, mouse over and pressed. Row 0 holds the upper case
		// and row 1 the lower case.
		super(resource, 3, 2);
		this.character = character;
	}
	
	@Override
	public int compareTo(LetterKey o) {
		// Orders by UTF-16 code, so 'Z' comes before 'a' and 'Ñ'/'ñ' come after all ASCII letters.
		// A char difference cannot overflow int.
		return character - o.character;
	}

	@Override
	public char getCharacter() {
		return character;
	}

}
