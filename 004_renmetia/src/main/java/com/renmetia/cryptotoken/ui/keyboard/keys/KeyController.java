package com.renmetia.cryptotoken.ui.keyboard.keys;

/**
 * Implementations toggle the state, and the returned value is the state after the change.
 */
public interface KeyController {
	
	/**
	 * Acción a realizar cuando se cambie de mayúsculas a minúsculas y viceversa.
	 * @return true si el nuevo estado es mayúscula, false si es minúscula.
	 */
	public boolean onSwitchCase();
	
	/**
	 * Acción a realizar cuando se cambie de letras a números y viceversa.
	 * @return true si el nuevo estado son números, false si es letras.
	 */
	public boolean onSwitchLettersAndNumbers();
	 
}
