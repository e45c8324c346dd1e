/*
 * Reuses the Bit4id token manager unchanged, except that user-token initialization is turned off.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.pkcs11.jna.P11Manager;

import java.io.IOException;
import java.security.KeyStoreException;

public class TKManagerLinuxST extends TKManagerBit4id {
	private static final Logger log = Logger.getLogger(TKManagerLinuxST.class);

	protected TKManagerLinuxST(P11Manager p11, long slot) throws KeyStoreException, IOException {
		super(p11, slot);
	}

	/**
	 * Empty override: the inherited user-token initialization does not run, and neither declared
	 * exception is ever thrown.
	 */
	@Override
	public void initUserToken() throws NOPINException, PINLOCKEDException {
	}
}
