/*
 * Wraps a PKCS#11 token of the given DvcType and keeps its serial as a decimal string.
 */
package com.renmetia.cryptotoken.tkmanager.token;

import com.renmetia.cryptotoken.config.DvcType;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;

import java.io.IOException;
import java.math.BigInteger;

/***
 * Para estos tokens la comunicacion unicamente se realizara por la api PKCS11
 * @see ANFToken
 *
 */
public class ANFTokenStandard extends ANFTokenAbstract {

	private static final Logger log = Logger.getLogger(ANFTokenStandard.class);

	public ANFTokenStandard (DvcType type, CK_TOKEN_INFO tinfo, long slot) throws IOException{
		super(type, tinfo, null, null);
		this.slot = slot;
		this.serialNumber = new String (tinfo.getSerialNumber()).trim();
		// A decimal serial such as "12345" is kept as is. Otherwise it is read as hex, so "FF"
		// becomes "255", and text that is neither throws NumberFormatException from the
		// constructor.
		try {
			new BigInteger(this.serialNumber, 10);
		} catch (Exception e) {
			this.serialNumber = new BigInteger(this.serialNumber,16).toString();
		}
	}

	@Override
	public String getTokenSerialNumber() {
		return this.serialNumber;
	}
}
