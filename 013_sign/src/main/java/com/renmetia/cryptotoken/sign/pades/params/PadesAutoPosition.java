/*
 * Six automatic position choices: below, above, left side, right side, random, fixed.
 */
package com.renmetia.cryptotoken.sign.pades.params;

public enum PadesAutoPosition {

	BELOW,
	ABOVE,
	LEFTSIDE,
	RIGHTSIDE,
	RANDOM,
	FIX;

}
