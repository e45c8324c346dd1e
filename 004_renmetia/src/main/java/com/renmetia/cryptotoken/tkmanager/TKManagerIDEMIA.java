/*
 * Configures the PKCS#11 token manager for IDEMIA devices. It sets MAX_PIN to 3 and MAX_PUK to 1,
 * reports the device type as QSCD and uses "idemia" as its lock string. It accepts only QSCD
 * profiles and supplies no AuthHandler.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.pkcs11.jna.P11Manager;

import java.io.IOException;
import java.security.KeyStoreException;

public class TKManagerIDEMIA extends TKManagerPKCS11 {

	protected TKManagerIDEMIA(P11Manager p11, long slot) throws KeyStoreException, IOException {
		super(p11, slot);
		MAX_PIN = 3; 
		MAX_PUK = 1; 
	}

	@Override
	protected PKCS11Type getType() {
		return PKCS11Type.IDEMIA;
	}

	@Override
	protected String getLockString() {
		return "idemia";
	}

	@Override
	protected String deviceType() {
		return "QSCD";
	}

	@Override
	public AuthHandler getAuthHandler(Object... data) {
		return null;
	}

	@Override
	public boolean accept(ProfilePolicy profile) {
		return ProfilePolicy.isQSCD(profile);
	}

	@Override
	public boolean isHSM() {
		return true;
	}
}
