/*
 * Identifies PKCS#11 module kinds; PKCS11ModuleFactory.getModule maps each one to a library path.
 */
package com.renmetia.cryptotoken.tkmanager;

public enum PKCS11Type {
	VAULT_HSM, ANFP11, Bit4id, ST, SafeNet, DNI, IDEMIA
}
