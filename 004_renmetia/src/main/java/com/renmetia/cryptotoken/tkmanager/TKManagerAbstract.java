package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFPrivateKeyException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.api.tkmanager.params.UnlockPINParams;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.tkmanager.params.UnlockPINParamsImpl;
import com.renmetia.cryptotoken.tkmanager.utils.BLOQ_CIPHER_TYPE;
import com.renmetia.cryptotoken.tkmanager.utils.UtilsPki;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.usb.USB;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;

/**
 * Base de los administradores de dispositivos (PKCS#11, PlugAndSign, SMI, almacen de Windows).
 * <p>
 * En los almacenes por software cada entrada se protege con su PIN; {@link #aliasSerialMap} guarda
 * por alias los contadores de intentos fallidos (PIN y PUK), el serial del certificado y el PIN
 * cifrado con el PUK, que permite desbloquear la entrada.
 */
public abstract class TKManagerAbstract extends TKManagerAbstractStore {

	private static final Logger log = Logger.getLogger(TKManagerAbstract.class);

	private static final String HASH_PUK = "SHA-256";

	protected USB usb;

	protected int MAX_PIN = 3;

	protected int MAX_PUK = 3;

	/**
	 * Accion ante un PIN incorrecto; recibe el intento y devuelve el contador a mostrar.
	 */
	protected AbstractPINAction<Integer, Integer> onIncorrectPIN;

	protected Map<String, AuthInfoImpl> aliasSerialMap = new TreeMap<>();

	protected abstract boolean supportPUK();

	public abstract AuthHandler getAuthHandler(Object... data);

	public abstract PublicKey getPublicKey(String alias);

	protected int getStartCounter() {
		return 0;
	}

	@Override
	protected boolean writeSupported() {
		return true;
	}

	@Override
	public USB getUSB() {
		return usb;
	}

	@Override
	public boolean isHSM() {
		return false;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName().replace("TKManager", "");
	}

	/**
	 * Elimina la entrada sin pedir el PIN.
	 */
	protected void removeCertificateForced(String alias) {
		try {
			store.deleteEntry(alias);
			aliasSerialMap.remove(alias);
		} catch (KeyStoreException e) {
			throw new ANFKeyStoreException("ERR_REMOVE_CERT", e);
		}
	}

	// ---------------------------------------------------------------- mapa alias -> contadores

	/**
	 * Lee el mapa de alias escrito por {@link #saveAliasSerialMap()}: una linea por alias con
	 * alias (hex), contador de PIN, contador de PUK, serial y PIN cifrado.
	 */
	protected void loadAliasSerialMap(byte[] data) {
		aliasSerialMap.clear();
		for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
			String[] f = line.trim().split(" ");
			if (f.length < 3) {
				continue;
			}
			try {
				String alias = new String(Hex.decode(f[0]), StandardCharsets.UTF_8);
				aliasSerialMap.put(alias, new AuthInfoImpl(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
						f.length > 3 ? f[3] : null, f.length > 4 ? f[4] : null, MAX_PIN, MAX_PUK));
			} catch (RuntimeException e) {
				log.error("linea de PUK no valida: " + line, e);
			}
		}
	}

	protected byte[] saveAliasSerialMap() {
		StringBuilder sb = new StringBuilder();
		aliasSerialMap.forEach((alias, auth) -> sb.append(auth.getLine(alias)));
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Registra la informacion de PUK del alias; si se conoce el PIN, se guarda cifrado con el PUK.
	 */
	protected void updateAliasSerialMap(String alias, String serial, String puk, char[] pin) {
		String pinEnc = null;
		if (puk != null && pin != null) {
			try {
				byte[] enc = UtilsPki.encryptDataAES(new String(pin).getBytes(StandardCharsets.UTF_8), puk, HASH_PUK,
						BLOQ_CIPHER_TYPE.CTR);
				pinEnc = Hex.toHexString(enc);
			} catch (Exception e) {
				throw new ANFKeyStoreException("ERR_PUK_DATA", e);
			}
		}
		aliasSerialMap.put(alias, new AuthInfoImpl(0, 0, serial, pinEnc, MAX_PIN, MAX_PUK));
	}

	@Override
	public AuthInfoImpl getCounterInfo(String alias) {
		AuthInfoImpl auth = aliasSerialMap.get(alias);
		if (auth == null) {
			auth = new AuthInfoImpl(0, 0, null, null, MAX_PIN, MAX_PUK);
		}
		return auth;
	}

	private void setCounters(String alias, int pin, int puk) {
		AuthInfoImpl auth = getCounterInfo(alias);
		if (auth.getPinCounter() != pin || auth.getPukCounter() != puk) {
			auth.setPinCounter(pin);
			auth.setPukCounter(puk);
			aliasSerialMap.put(alias, auth);
			saveStore();
		}
	}

	// ---------------------------------------------------------------- PIN de las entradas

	/**
	 * Pide el PIN de la entrada y devuelve su llave privada; cada PIN incorrecto cuenta y al llegar a
	 * {@link #MAX_PIN} la entrada queda bloqueada.
	 */
	protected PrivateKey getPrivateKeyStore(String alias) {
		AuthInfoImpl auth = getCounterInfo(alias);
		if (auth.getPinCounter() >= MAX_PIN) {
			throw new PINLOCKEDException(supportPUK() && auth.getPukCounter() < MAX_PUK);
		}
		X509Certificate[] chain = getCertificateChain(alias);
		String title = Confis.get().getString("26") + " " + alias;
		try {
			return KeyBoardHandler.checkPassword(getKeyBoardId(alias), title, login -> {
				try {
					Key key = store.getKey(alias, login.getPin());
					setCounters(alias, 0, getCounterInfo(alias).getPukCounter());
					return new LoginResult<PrivateKey>((PrivateKey) key);
				} catch (UnrecoverableKeyException e) {
					AuthInfoImpl current = getCounterInfo(alias);
					setCounters(alias, current.getPinCounter() + 1, current.getPukCounter());
					return new LoginResult<PrivateKey>(e);
				} catch (Exception e) {
					return new LoginResult<PrivateKey>(e);
				}
			}, false, false, getAuthHandler(alias), chain, auth.getPinCounter(), MAX_PIN, onIncorrectPIN);
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new ANFPrivateKeyException(e);
		}
	}

	@Override
	public char[] getPIN(String alias) {
		String id = getKeyBoardId(alias);
		char[] pin = KeyBoardHandler.getPasswordForCertificates(id, getCertificateChain(alias),
				Confis.get().getString("26") + " " + alias, false, false, getAuthHandler(alias));
		getPrivateKey(alias, pin);
		return pin;
	}

	/**
	 * En los almacenes por software con PUK, guarda la llave con un PIN nuevo que se pide al usuario y
	 * pide tambien el PUK con el que se podra desbloquear.
	 */
	@Override
	public void saveKeyPairInStore(String title, String alias, X509Certificate[] certChain, PrivateKey privKey,
			int keySize) {
		if (!supportPUK() || isHSM()) {
			super.saveKeyPairInStore(title, alias, certChain, privKey, keySize);
			return;
		}
		checkWriteSupported();
		X509Certificate[] chain = CertUtils.sortChain(certChain);
		String serial = chain[CertUtils.getFinalCert(chain)].getSerialNumber().toString();
		char[] pin = KeyBoardHandler.getPasswordForCertificates(getKeyBoardId(alias), chain, title, true, false,
				getAuthHandler(alias));
		char[] puk = KeyBoardHandler.getPasswordForCertificates(getPukId(serial, alias), chain, title, true, true,
				getAuthHandler(alias));
		try {
			store.setKeyEntry(alias, privKey, pin, chain);
		} catch (KeyStoreException e) {
			throw new ANFKeyStoreException("ERR_STORE_KEY_PAIR", e);
		}
		updateAliasSerialMap(alias, serial, new String(puk), pin);
		saveStore();
	}

	@Override
	public boolean changePIN(String alias) {
		String id = getKeyBoardId(alias);
		char[] old = KeyBoardHandler.getPassword(id + "-old-pin", Confis.get().getString("inputOldPINCert",
				alias, getSerialNumberToken()), false, false, getAuthHandler(alias));
		char[] newPIN = KeyBoardHandler.getPassword(id + "-new-pin", Confis.get().getString("inputPINCert",
				alias, getSerialNumberToken()), true, false, getAuthHandler(alias));
		return changePIN(alias, old, newPIN, null);
	}

	/**
	 * Cambia el PIN de la entrada; el PUK, si se da, sustituye al anterior. Si no se da y la entrada guarda
	 * su PIN para el desbloqueo, se pide el PUK actual.
	 */
	@Override
	public boolean changePIN(String alias, char[] oldPIN, char[] newPIN, char[] newPuk) {
		AuthInfoImpl auth = getCounterInfo(alias);
		if (auth.getPinCounter() >= MAX_PIN) {
			throw new PINLOCKEDException(supportPUK() && auth.getPukCounter() < MAX_PUK);
		}
		try {
			Key key = store.getKey(alias, oldPIN);
			if (!(key instanceof PrivateKey)) {
				return false;
			}
			String puk = newPuk != null ? new String(newPuk) : null;
			if (puk == null && auth.getPinEnc() != null) {
				// el PIN del desbloqueo va cifrado con el PUK: se pide para guardar el PIN nuevo
				puk = new String(KeyBoardHandler.getPassword(getPukId(auth.getSerial(), alias) + "-change-pin",
						Confis.get().getString("insertPUKofCert"), false, true, getAuthHandler(alias)));
				byte[] pin = UtilsPki.decryptDataAES(Hex.decode(auth.getPinEnc()), puk, HASH_PUK, BLOQ_CIPHER_TYPE.CTR);
				if (!new String(oldPIN).equals(new String(pin, StandardCharsets.UTF_8))) {
					return false;
				}
			}
			rekey(alias, (PrivateKey) key, newPIN, puk);
			return true;
		} catch (UnrecoverableKeyException e) {
			log.error(e);
			AuthInfoImpl current = getCounterInfo(alias);
			setCounters(alias, current.getPinCounter() + 1, current.getPukCounter());
			return false;
		} catch (Exception e) {
			throw new ANFKeyStoreException("ERR_CHANGE_PIN", e);
		}
	}

	private void rekey(String alias, PrivateKey key, char[] newPIN, String puk) throws KeyStoreException {
		Certificate[] chain = store.getCertificateChain(alias);
		store.setKeyEntry(alias, key, newPIN, chain);
		AuthInfoImpl auth = getCounterInfo(alias);
		if (puk != null) {
			updateAliasSerialMap(alias, auth.getSerial(), puk, newPIN);
		} else {
			aliasSerialMap.put(alias, new AuthInfoImpl(0, 0, auth.getSerial(), auth.getPinEnc(), MAX_PIN, MAX_PUK));
		}
		saveStore();
	}

	/**
	 * Desbloquea la entrada con el PUK: recupera el PIN cifrado y pone el PIN nuevo.
	 */
	@Override
	public boolean unlockPIN(UnlockPINParams params) {
		String alias = params.getAlias();
		AuthInfoImpl auth = getCounterInfo(alias);
		if (!supportPUK() || auth.getPinEnc() == null) {
			return false;
		}
		if (auth.getPukCounter() >= MAX_PUK) {
			throw new PINLOCKEDException(false);
		}
		char[] puk = params.getPuk();
		if (puk == null) {
			puk = KeyBoardHandler.getPassword(getPukId(auth.getSerial(), alias) + "-unlock-pin",
					Confis.get().getString("insertPUKofCert"), false, true, getAuthHandler(alias));
		}
		char[] newPin = params.getNewPin();
		if (newPin == null) {
			newPin = KeyBoardHandler.getPassword(getKeyBoardId(alias) + "-new-pin", Confis.get().getString("newPin"),
					true, false, getAuthHandler(alias));
		}
		String pukStr = new String(puk);
		byte[] oldPin = UtilsPki.decryptDataAES(Hex.decode(auth.getPinEnc()), pukStr, HASH_PUK, BLOQ_CIPHER_TYPE.CTR);
		try {
			Key key = store.getKey(alias, new String(oldPin, StandardCharsets.UTF_8).toCharArray());
			if (!(key instanceof PrivateKey)) {
				return false;
			}
			rekey(alias, (PrivateKey) key, newPin, pukStr);
			return true;
		} catch (UnrecoverableKeyException e) {
			setCounters(alias, auth.getPinCounter(), auth.getPukCounter() + 1);
			return false;
		} catch (Exception e) {
			throw new ANFKeyStoreException("ERR_UNLOCK_PIN", e);
		}
	}

	@Override
	public boolean initUserPIN(String alias, String certSerialNumber, char[] puk, char[] pin) {
		return unlockPIN(new UnlockPINParamsImpl(alias, certSerialNumber, puk, pin));
	}

	// ---------------------------------------------------------------- resto de TKManager

	@Override
	public String getNewValidAlias(X500Name subject) {
		String alias = String.valueOf((int) (Math.random() * 100000));
		while (containsAlias(alias)) {
			alias = String.valueOf((int) (Math.random() * 100000));
		}
		return alias;
	}

	@Override
	public boolean canGenerateCertificateCount(int certsNeeded) {
		return true;
	}

	@Override
	public X509Certificate[] convertCertificateArraytoX509CertificateArray(Certificate[] certs) {
		return CertUtils.toX509(certs);
	}

	@Override
	public boolean isAllItemInstanceOfX509Certificate(Certificate[] certs) {
		for (Certificate cert : certs) {
			if (!(cert instanceof X509Certificate)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public PrivateKey getPrivateKey2(String alias) {
		return getPrivateKey(alias);
	}

	@Override
	public KeyPair _generateKeyPair(int keySize) throws KeyStoreException {
		return generateKeyPair(keySize);
	}

	@Override
	public boolean isSignatureStore() {
		return true;
	}

	@Override
	public boolean accept(ProfilePolicy profile) {
		return true;
	}
}
