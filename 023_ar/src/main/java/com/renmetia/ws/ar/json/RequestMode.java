package com.renmetia.ws.ar.json;

/**
 * The possible Mode value for JSON management
 */
public enum RequestMode {

	/** Standard Registy of iTrust device */
	REGISTRY,
	/** Registry - Request of iTrust device */
	REQUEST,
	/**
	 * Request of iTrust device, sending selected applications for
	 * activation
	 */
	REQUEST_APP,
	/** Request of iTrust device, sending selected services for activation */
	REQUEST_OVP,
	
	/**
	 * Order fixes ordinal(); inserting constants earlier shifts the ordinals of later ones.
	 */
	PREREQUEST,
	ACTIVATE,
	ACTIVATE_SIGN,
	ISSUE	

}
