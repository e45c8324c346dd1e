package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.pkcs11.jna.P11Manager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TKManagerServerST extends TKManagerLinuxST {
	private static final Logger log = Logger.getLogger(TKManagerServerST.class);
	char[] pin;

	/**
	 * @param p11  DLL wrapper for PKCS#11
	 * @param slot slot that contains cert
	 * @param pin  de la tarjeta
	 * @throws KeyStoreException
	 * @throws IOException 
	 */
	protected TKManagerServerST(P11Manager p11, long slot, char[] pin) throws KeyStoreException, IOException {
		super(p11, slot);
		// Kept for every later login. It is never reset here.
		this.pin = pin;
	}
	

	/**
	 * Logs in with the PIN given at construction; customPin is ignored.
	 */
	@Override
	protected void login(LoginAction act, char[] customPin) throws InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InterruptedException, Exception {
		try (Locker locker = getLocker().acquireLock()) {
			log.info("antes de hacer login PKCS11");
				
			// Both act and customPin are ignored. The array given at construction is kept by
			// reference, so clearing it in the caller changes what this login sends.
			store.load(null, pin); 
			log.info("login PKCS11 OK");
		}
	}

}
