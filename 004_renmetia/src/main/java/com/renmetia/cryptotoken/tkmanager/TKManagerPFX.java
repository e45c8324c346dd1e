/*
 * Keeps a PKCS#12 key store in memory, loaded through the BouncyCastle provider from either a
 * stream or a file. A missing or zero-length file is created with an empty store. For file-backed
 * stores, saveStore and changePIN write the store back with the current password, which is also
 * the PIN of every key. For stream-backed stores, changes stay in memory. The token serial is the
 * hex SHA-256 of the store bytes. It feeds the keyboard prompt ids and, when there is no file, the
 * lock name.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PFXStoreException;
import com.renmetia.cryptotoken.api.tkmanager.params.UnlockPINParams;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.usb.USB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.login.FailedLoginException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;

public class TKManagerPFX extends TKManagerAbstractStore {
	private static final Logger log = Logger.getLogger(TKManagerPFX.class);
	private File pfxFile;
	private String serial = null;
	private boolean canWrite = false;

	static {
		// Registers the BC provider once, when the class loads, before any constructor asks for
		// KeyStore.getInstance(..., "BC").
		AgregarProveedor.agregarBouncyCastleProvider();
	}

	public TKManagerPFX(File pfxFile, char[] pass) {
		set(pfxFile, pass);
	}

	public TKManagerPFX(InputStream pfx, char[] pass) {
		set(pfx, pass);
	}

	private void set(InputStream pfx, char[] pass) {
		this.pass = pass;
		try {
			store = KeyStore.getInstance("PKCS12", "BC");
			store.load(pfx, pass);
			canWrite = true;
			// The serial hashes the store as re-encoded here with pass, not the bytes read from
			// the stream. pfxFile stays null, so saveStore never writes, and changePIN keeps its
			// result in memory.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			store.store(out, pass);
			MessageDigest dig = MessageDigest.getInstance("SHA256");
			byte[] digest = dig.digest(out.toByteArray());
			this.serial = new String(Hex.encode(digest));
		} catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new PFXStoreException("ERR_PFX_LOAD_STORE", e);
		}
	}

	public void set(File pfxFile, char[] pass) {
		this.pfxFile = pfxFile;
		this.pass = pass;
		try {
			store = KeyStore.getInstance("PKCS12", "BC");
			// A missing or empty file gets a new empty store written to it. saveStore requires the
			// file to exist, so this lets later saves update it. The serial is not set here; it is
			// computed later from the file.
			if (pfxFile.exists() && pfxFile.length() != 0) {
				log.info("archivo PFX " + pfxFile.getName() + " existe. cargando...");
				try (FileInputStream in = new FileInputStream(pfxFile)) {
					store.load(in, pass);
				}
				log.info("archivo PFX " + pfxFile.getName() + " cargado");
			} else {
				log.info("PFX " + pfxFile.getName() + " no existe, creando el archivo...");
				store.load(null, pass);
				try (FileOutputStream out = new FileOutputStream(pfxFile)) {
					store.store(out, pass);
				}
			}
			// canWrite is set only after the load or create succeeds. Any failure is wrapped in
			// PFXStoreException.
			canWrite = true;
		} catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new PFXStoreException("ERR_LOAD_PFX_STORE", e);
		}
	}

	@Override
	public void reloadToken() {
		throw new UnsupportedOperationException("use set(File,char[]) method instead");
	}

	@Override
	public void resetToken() {
		throw new UnsupportedOperationException("use set(File,char[]) method instead");
	}

	@Override
	public boolean changePIN(String alias) {
		X509Certificate[] chain = getCertificateChain(alias);
		X509Certificate cert = chain[CertUtils.getFinalCert(chain)];
		if (cert == null) {
			return false;
		}
		char[] old = null;
		String subject = CertUtils.getSubjectCN(cert);
		String deviceSerial = getSerialNumberToken();
		try {
			// Prompt ids are serial-alias with a suffix, so each token and alias gets distinct
			// prompts for the old and new PIN.
			String id = getKeyBoardId(alias) + "-old-pin";
			old = KeyBoardHandler.getPassword(id,
					Confis.get().getString("inputOldPINCert", subject, deviceSerial),
					false, false, null);
			id = getKeyBoardId(alias) + "-new-pin";
			char[] newPIN = KeyBoardHandler.getPassword(id,
					Confis.get().getString("inputPINCert", subject, deviceSerial),
					true, false, null);
			// saveStore runs even when the change returns false, and it writes with pass, which
			// changes only when verification succeeds.
			boolean ok = changePIN(alias, old, newPIN, null);
			saveStore();
			return ok;
		} catch (NOPINException e) {
			KeyBoardHandler.msg(Confis.get().getString("33"),
					Confis.get().getString("34"), 0);
			throw e;
		}

	}

	@Override
	protected String getKeyBoardId(String alias) {
		String id = getSerialNumberToken() + "-" + alias;
		if (getUSB() != null) {
			// getUSB returns null in this class, so here the id is just serial-alias.
			id += getUSB();
		}
		return id;
	}

	@Override
	public boolean changePIN(String aliasIgnore, char[] old, char[] newPIN, char[] newpuk) {
		try {
			if (old == null || newPIN == null) {
				throw new FailedLoginException("ERR_NULL_PIN_PARAMETER");
			}
			boolean result = false;
			KeyStore newStore = KeyStore.getInstance("PKCS12", "BC");
			newStore.load(null, null);
			Enumeration<String> aliases = store.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate[] chain = store.getCertificateChain(alias);
				Key key = store.getKey(alias, old);
				newStore.setKeyEntry(alias, key, newPIN, chain);
			}

			// With a file, the new store is written and then reloaded from disk with newPIN, so
			// the in-memory store matches what was saved.
			if (pfxFile != null) {
				FileOutputStream out = new FileOutputStream(pfxFile);
				newStore.store(out, newPIN);
				out.close();
				store = KeyStore.getInstance("PKCS12", "BC");
				try (InputStream in = new FileInputStream(pfxFile)) {
					store.load(in, newPIN);
				}
			} else {
				store = newStore;
			}
			result = true;
			// check
			Enumeration<String> aliases2 = store.aliases();
			while (result && aliases2.hasMoreElements()) {
				String alias = aliases2.nextElement();
				Certificate cert = store.getCertificate(alias);
				Key key = store.getKey(alias, newPIN);
				if (cert == null || key == null) {
					result = false;
				}
			}
			if (result) {
				pass = newPIN;
			}
			return result;
		} catch (FailedLoginException | UnrecoverableKeyException | KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			throw new ANFKeyStoreException("ERR_CHANGE_PIN", e);
		}
	}

	@Override
	public String getSerialNumberToken() {
		// Returns the cached serial. If none is cached and the file exists, the file bytes are
		// hashed and the result is cached. Read or digest errors are logged, and null is returned.
		if (serial != null) {
			return serial;
		}
		if (pfxFile != null && pfxFile.exists()) {
			FileInputStream in = null;
			try {
				MessageDigest dig = MessageDigest.getInstance("SHA256");
				in = new FileInputStream(pfxFile);
				byte[] digest = dig.digest(IOUtils.toByteArray(in));
				return serial = new String(Hex.encode(digest));
			} catch (NoSuchAlgorithmException | IOException e) {
				log.error(e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						log.error(e);
					}
				}
			}
		}
		return serial;
	}

	@Override
	protected boolean writeSupported() {
		return canWrite;
	}

	@Override
	public void saveStore() {
		try {
			// Writes only when a file backs the store and that file exists. checkWriteSupported
			// runs first. Store and I/O errors are logged, not thrown.
			if (pfxFile != null && pfxFile.exists()) {
				checkWriteSupported();
				log.info("actualizando store en PFX " + pfxFile.getName());
				FileOutputStream out = new FileOutputStream(pfxFile);
				store.store(out, pass);
				out.close();
				log.info("PFX " + pfxFile.getName() + " actualizado");
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			log.error(e);
		}
	}

	@Override
	public boolean canGenerateCertificateCount(int count2048) {
		return true;
	}

	@Override
	public X509Certificate[] convertCertificateArraytoX509CertificateArray(Certificate[] certArray) {
		return CertUtils.toX509(certArray);
	}

	@Override
	public boolean isAllItemInstanceOfX509Certificate(Certificate[] certArray) {
		boolean result = true;
		// An empty array yields true. The loop stops at the first entry that is not an
		// X509Certificate.
		for (int i = 0; i < certArray.length; i++) {
			if (!(certArray[i] instanceof X509Certificate)) {
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public String getPrPath() {
		return pfxFile.getAbsolutePath();
	}

	@Override
	public PrivateKey getPrivateKey2(String alias) {
		return null;
	}

	@Override
	public KeyPair _generateKeyPair(int keySize) throws KeyStoreException {
		return generateKeyPair(keySize);
	}

	@Override
	public USB getUSB() {
		return null;
	}

	@Override
	public LockerImpl getLocker() {
		// The lock name comes from the file name, or from the serial for stream-backed stores.
		if (pfxFile != null) {
			return LockerImpl.get("pfx-" + pfxFile.getName());
		}
		return LockerImpl.get("pfx-" + serial);
	}

	@Override
	public char[] getPIN(String alias) {
		// Returns the store password for any alias, since that password protects every key.
		return pass;
	}

	@Override
	public AuthInfoImpl getCounterInfo(String alias) {
		return new AuthInfoImpl(0, 0, null, null, 3, 3);
	}

	@Override
	public String getName() {
		return "PFX";
	}

	@Override
	public boolean unlockPIN(UnlockPINParams params) {
		return false;
	}

	@Override
	public boolean initUserPIN(String alias, String certSerialNumber, char[] pukArray, char[] pinArray) {
		return false;
	}

	public File getPfxFile() {
		return pfxFile;
	}

	@Override
	public String getNewValidAlias(X500Name x500Name) {
		// Picks a random alias in 0..99999 as a decimal string; for example, Math.random() = 0.42
		// gives "42000". It redraws until no existing entry uses the alias. x500Name is not used.
		String alias = String.valueOf((int) ((Math.random()) * 100000));
		while (containsAlias(alias)) {
			alias = String.valueOf((int) ((Math.random()) * 100000));
		}
		return alias;
	}

	@Override
	public boolean accept(ProfilePolicy profile) {
		// Accepts every profile, unlike the QSCD-only DNI and IDEMIA managers.
		return true;
	}

	public boolean isHSM() {
		return false;
	}

	@Override
	public boolean isSignatureStore() {
		return true;
	}

	@Override
	protected String getImportTitle(String alias) {
		String title = Confis.get().getString("importAlias") + Confis.get().getString("importAliasPFX") + getName();
		return title;
	}
}
