package com.renmetia.cryptotoken.config;

import java.util.Locale;

/**
 * Enumerado de los idiomas disponibles.
 * Los valores de este enumerado deben ser iguales a los identificadores de los
 * archivos properties con los idiomas.
 */
public enum LANG {
	
	//Castellano
	ES,
	//Inglés
	EN,
	//Francés
	FR,
	//Catalán
	CA,
	//Alemán
	DE,
	//Italiano
	IT;

	/**
	 * Uses the enum name as the language code, so ES gives the Locale "es".
	 */
	public Locale toLocale() {
		return new Locale(name());
	}

}
