package com.renmetia.ws.ar.enums;

/**
 * Tipos de perfil.
 */
public enum ProfileType {

	/**
	 * Renaming a constant changes its name() and valueOf() string.
	 */
	KeyDist, Centralized, QSCD, Software, Cipher, Auth;
}
