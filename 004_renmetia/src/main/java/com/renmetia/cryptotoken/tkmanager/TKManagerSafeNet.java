package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.pkcs11.jna.P11Manager;

import java.io.IOException;
import java.security.KeyStoreException;

/**
 * TkManager for SafeNet HSMs accessed through PKCS#11.
 */
public class TKManagerSafeNet extends TKManagerPKCS11 {
	private static final Logger log = Logger.getLogger(TKManagerSafeNet.class);
	
	/**
	 * @param p11  DLL wrapper for PKCS#11
	 * @param slot slot that contains cert
	 * @throws KeyStoreException
	 * @throws IOException 
	 */
	protected TKManagerSafeNet(P11Manager p11, long slot) throws KeyStoreException, IOException {
		super(p11, slot);
		// Replaces the inherited MAX_PIN and MAX_PUK values. It runs after super(), so anything
		// the parent constructor does still sees the earlier values.
		MAX_PIN=3;
		MAX_PUK=1;
	}


	@Override
	protected PKCS11Type getType() {
		return PKCS11Type.SafeNet;
	}


	@Override
	protected String getLockString() {
		return "safenet";
	}


	/**
	 * No auth handler for this token.
	 */
	@Override
	public AuthHandler getAuthHandler(Object... data) {
		// Callers get null rather than a handler and must check for it before use.
		return null;
	}


	/**
	 * Only QSCD profiles.
	 */
	@Override
	public boolean accept(ProfilePolicy profile) {
		// Non-QSCD profiles are always refused by this token.
		return ProfilePolicy.isQSCD(profile);
	}


	@Override
	public boolean isHSM() {
		return true;
	}
}
