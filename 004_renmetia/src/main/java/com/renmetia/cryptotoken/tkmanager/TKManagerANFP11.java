/*
 * Manages one PKCS#11 slot of a token whose slot description string carries extra fields, and
 * builds on the generic PKCS#11 manager. The constructor reads a unit code from the description to
 * create the USB handle and sets both retry limits to 5. PIN and PUK counters are parsed from the
 * same description under the locker. The wrong-PIN action uses them to decide whether to block, to
 * attempt an initial unlock, or to delegate to onPINLocked.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PKCS11RuntimeException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.controller.impl.AuthHandlerImpl;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.usb.USBFactory;
import com.renmetia.pkcs11.jna.CK_SLOT_INFO;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.PKCS11Exception;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

public class TKManagerANFP11 extends TKManagerPKCS11 {

	private static final Logger log = Logger.getLogger(TKManagerANFP11.class);
	
	protected TKManagerANFP11(P11Manager p11, long slot) throws KeyStoreException, IOException {
		super(p11, slot);
		// The unit is the three characters after the "|u=" marker; for example "...|u=K7Q|..."
		// gives unit "K7Q".
		String sd = new String(p11.getSlotInfo(slot).slotDescription);
		int ind = sd.indexOf("|u=");
		String unit = sd.substring(ind + 3, ind + 6);
		usb = USBFactory.newUSB(unit, getSerialNumberToken());
		MAX_PUK = 5;
		MAX_PIN = 5;
		onIncorrectPIN = new WrongANFP11PINAction(true);
	}

	@Override
	protected PKCS11Type getType() {
		return PKCS11Type.ANFP11;
	}

	@Override
	protected String deviceType() {
		return "";
	}

	@Override
	protected int getStartCounter() {
		// When the PIN counter has reached MAX_PIN, the PUK counter is returned instead; with
		// MAX_PIN 5, counters 5 and 2 give 2. A null result from getCounterInfo causes a
		// NullPointerException here, which the catch turns into the superclass counter.
		try {
			AuthInfoImpl auth = getCounterInfo(slot);
			if (auth.getPinCounter() >= MAX_PIN) {
				return auth.getPukCounter();
			} else {
				return auth.getPinCounter();
			}
		} catch (Throwable e) {
			log.error(e);
			return super.getStartCounter();
		}
	}

	public AuthInfoImpl getCounterInfo(long slot) {
		// The locker is held while the slot info is read and is released by try-with-resources.
		try (Locker locker = getLocker().acquireLock()) {
			CK_SLOT_INFO slotInfo = getToken().getSlotInfo();
			if (slotInfo != null && slotInfo.slotDescription != null) {
				// Fields are split on "|". Fields 2 and 3 must each have exactly one "="; for
				// example "A|B|x=2|y=0" gives PIN counter 2 and PUK counter 0. Any other shape
				// returns null, and a non-numeric value is wrapped in PKCS11RuntimeException.
				String[] split = new String(slotInfo.slotDescription).split("\\|");
				if (split != null && split.length > 3) {
					String pinCounter = split[2];
					String pukCounter = split[3];
					String[] pinSplit = pinCounter.split("=");
					String[] pukSplit = pukCounter.split("=");
					if (pinSplit.length == 2 && pukSplit.length == 2) {
						int pinCounterValue = Integer.parseInt(pinSplit[1]);
						int pukCounterValue = Integer.parseInt(pukSplit[1]);
						return new AuthInfoImpl(pinCounterValue, pukCounterValue, null, null, MAX_PIN, MAX_PUK);
					}
				}
			}
			return null;
		} catch (Throwable e) {
			throw new PKCS11RuntimeException(e);
		}
	}

	@Override
	protected boolean supportPUK() {
		return true;
	}

	/**
	 * Reads the private key with a null password, then rewrites the entry with a new chain.
	 */
	protected void importChain(String alias, X509Certificate[] certs) throws Exception {
		initUserToken();
		KeyStore keyStore = getKeyStore();
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
		keyStore = getKeyStore();
		try {

			// Exactly three certificates are reordered as end entity, CA, then root. Any other
			// count keeps only the end-entity certificate.
			X509Certificate[] chain = certs.length == 3 ? new X509Certificate[] { certs[CertUtils.getFinalCert(certs)],
					certs[CertUtils.getCACert(certs)], certs[CertUtils.getRootCert(certs)] }
					: new X509Certificate[] { certs[CertUtils.getFinalCert(certs)] };

			keyStore.setKeyEntry(alias, key, null, chain);
		} catch (PKCS11Exception e) {
			log.error(e);
		}
	}

	@Override
	public AuthHandler getAuthHandler(Object... params) {
		// The alias is the string form of the first parameter, or null when none is given.
		String alias = null;
		if (params != null && params.length > 0) {
			alias = params[0].toString();
		}
		return new AuthHandlerImpl(this, alias);
	}
	
	/**
	 * Runs after an incorrect PIN. It throws PINLOCKEDException when both counters are at their
	 * limits, optionally after an error dialog.
	 */
	private final class WrongANFP11PINAction extends AbstractPINAction<Integer, Integer> {

		public WrongANFP11PINAction(boolean showMessages) {
			super(showMessages);
		}

		@Override
		public Integer apply(Integer iter) {
			AuthInfoImpl auth = getCounterInfo(slot);
			if (auth != null && auth.getPinCounter() >= MAX_PIN) {
				if (auth.getPukCounter() >= MAX_PUK) {
					if (showMessages) {
						String errorTitle = Confis.get().getString("ERROR");
						KeyBoardHandler.msg(Confis.get().getString("pukBloqued"), errorTitle, JOptionPane.ERROR_MESSAGE);
					}
					throw new PINLOCKEDException(false);
				} else {
					// si los contadores de PIN y PUK están a 0, es una tarjeta
					// nueva que hay que inicializar
					if (auth.getPinCounter() == 0 && auth.getPukCounter() == 0) {
						// initChecked is cleared first, so it stays false if unlockPIN throws.
						initChecked = false;
						try (Locker locker = getLocker().acquireLock()) {
							getP11().unlockPIN(slot, token.getPINSODefault(), new String(getInitPIN()));
							log.info("initUserToken finish with initChecked = true");
							initChecked = true;
						} catch (Exception e) {
							log.error(e);
						}
					}
					// Passes the still-unblocked PUK case to onPINLocked and returns its result.
					return onPINLocked(auth, null);
				}
			} else {
				// The PIN is below its limit, so the current PIN counter is returned.
				return auth.getPinCounter();
			}
		}
	}

	@Override
	public USB getUSB() {
		return usb;
	}

	@Override
	protected String getLockString() {
		return "anfp11";
	}

}
