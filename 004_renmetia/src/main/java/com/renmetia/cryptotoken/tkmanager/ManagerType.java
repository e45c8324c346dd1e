/*
 * Names the kinds of token manager, one constant per kind.
 */
package com.renmetia.cryptotoken.tkmanager;

public enum ManagerType {
	P11_ANF, P11_VAULT, P11_BIT4ID, PLUGSIGN, SMI, WINDOWS, SERVER, P11_ST, P11_SAFENET, P11_DNI, P11_IDEMIA
}
