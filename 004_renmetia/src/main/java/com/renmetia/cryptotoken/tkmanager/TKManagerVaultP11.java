package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.usb.USBFactory;
import com.renmetia.pkcs11.jna.P11Manager;

import java.io.IOException;
import java.security.KeyStoreException;

/**
 * TkManager for VAULT PKCS#11 HSMs. The number of 1024 and 2048 bit
 * certificates that can be kept is limited.
 */
public final class TKManagerVaultP11 extends TKManagerPKCS11 {
	private static final Logger log = Logger.getLogger(TKManagerVaultP11.class);
	/**
	 * cuando se quieren incluir en el token sólo certificados de 1024
	 */
	public static int MAX__ONLY_1024_CERTS = 6;
	/**
	 * cuando se quieren incluir en el token sólo certificados de 2048
	 */
	public static int MAX__ONLY_2048_CERTS = 3;
	/**
	 * cuando se quieren incluir en el token una combinación de certificados de 1024
	 * y 2048
	 */
	public static int MAX__COMBINED_1024_CERTS = 3;
	/**
	 * cuando se quieren incluir en el token una combinación de certificados de 1024
	 * y 2048
	 */
	public static int MAX__COMBINED_2048_CERTS = 3;

	/**
	 * @param p11  DLL wrapper for PKCS#11
	 * @param slot slot that contains cert
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	protected TKManagerVaultP11(P11Manager p11, long slot) throws KeyStoreException, IOException {
		super(p11, slot);
		MAX_PIN = 3;
		MAX_PUK = 1;
	}

	@Override
	protected PKCS11Type getType() {
		return PKCS11Type.VAULT_HSM;
	}

	/**
	 * Metodo que genera el objeto USB asociado al TKManager
	 * 
	 * @param driveRef Referencia unidad USB
	 */
	public void setLetterUnit(String driveRef) {
		// Replaces any earlier usb object. Each call reads the token serial number again.
		usb = USBFactory.newUSB(driveRef, getSerialNumberToken());
	}

	/**
	 * Si sólo hay certificados de 1024 se podrán tener hasta
	 * {@link #MAX__ONLY_1024_CERTS}; si sólo hay de 2048, hasta
	 * {@link #MAX__ONLY_2048_CERTS}; si se combinan, se aplican
	 * {@link #MAX__COMBINED_1024_CERTS} y {@link #MAX__COMBINED_2048_CERTS}.
	 * 
	 * @param count1024 Certificados de 1024 bits.
	 * @param count2048 Certificados de 2048 bits.
	 * @return true si se pueden generar los certificados pedidos
	 */
	public boolean canGenerateCertificateCount(int count1024, int count2048) {
		// Counts are read only after this call. c[0] holds existing 1024-bit certificates and c[1]
		// holds 2048-bit ones.
		initUserToken();
		int[] c = getCertificateCounts();
		if (count2048 == 0) {
			if (c[1] == 0) {
				return (c[0] + count1024) <= MAX__ONLY_1024_CERTS;
			}
		} else if ((count1024 == 0) && (c[0] == 0)) {
			return (c[1] + count2048) <= MAX__ONLY_2048_CERTS;
		}
		// Reached for mixed requests, or when the token already holds the other size. Example: 4
		// existing 1024 plus 1 requested 2048 gives 4 <= 3, which is false. Yet 2 existing 1024
		// plus 3 requested 1024 uses the 1024-only limit: 5 <= 6, which is true.
		return (c[0] + count1024 <= MAX__COMBINED_1024_CERTS) && (c[1] + count2048 <= MAX__COMBINED_2048_CERTS);
	}

	@Override
	protected String getLockString() {
		return "hsm";
	}


	/**
	 * Only QSCD profiles.
	 */
	@Override
	public boolean accept(ProfilePolicy profile) {
		return ProfilePolicy.isQSCD(profile);
	}


	@Override
	public boolean isHSM() {
		return true;
	}

}
