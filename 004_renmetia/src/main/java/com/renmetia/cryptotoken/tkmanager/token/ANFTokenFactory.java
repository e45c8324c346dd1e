/*
 * Maps a PKCS11Type to the token class for it, passing along the PKCS#11 info and slot. ST and
 * Bit4id share ANFTokenBit4Id, while SafeNet, DNI and IDEMIA share ANFTokenStandard with their own
 * DvcType. Any other type yields null.
 */
package com.renmetia.cryptotoken.tkmanager.token;

import com.renmetia.cryptotoken.config.DvcType;
import com.renmetia.cryptotoken.tkmanager.PKCS11Type;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;

import java.io.IOException;

public class ANFTokenFactory {

	public static ANFToken getToken(PKCS11Type type, CK_TOKEN_INFO tinfo, long slot) throws IOException{
		
		switch (type) {
		
		case ST: return new ANFTokenBit4Id(tinfo,slot);
		case ANFP11: return new ANFTokenANFP11(tinfo,slot);
		case Bit4id: return new ANFTokenBit4Id(tinfo,slot);
		case VAULT_HSM: return new ANFTokenVault(tinfo);
		case SafeNet: return new ANFTokenStandard(DvcType.SafeNet,tinfo,slot);
		case DNI: return new ANFTokenStandard(DvcType.DNI,tinfo,slot);
		case IDEMIA: return new ANFTokenStandard(DvcType.IDEMIA,tinfo,slot);
		default: return null;
		
		}
	}
}
