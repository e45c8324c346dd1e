/*
 * Device kinds whose exact names Confis.getDevice matches against configured types.
 */
package com.renmetia.cryptotoken.config;

public enum DvcType {
	
	VAULT_IC,
	ANFP11,
	Bit4id,
	SafeNet,
	DNI,
	IDEMIA

}
