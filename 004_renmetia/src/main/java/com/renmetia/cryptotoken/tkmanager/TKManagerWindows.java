/*
 * Adapts the Windows user certificate store, opened through the SunMSCAPI "Windows-MY" keystore,
 * to the token manager contract. A lazily created singleton loads the store when constructed. Each
 * reload compares the alias set filtered by WindowsCertChecker with the cached one, and reopens
 * the keystore on the first load or when an alias appeared or vanished, then drops aliases the
 * keystore does not expose. New keys come from BouncyCastle: a self-signed certificate is stored
 * with the private key and a PKCS#10 request is built from it.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFPrivateKeyException;
import com.renmetia.cryptotoken.api.tkmanager.exception.KeyPairException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.controller.impl.AuthHandlerImpl;
import com.renmetia.cryptotoken.tkmanager.token.detect.impl.CardDetector;
import com.renmetia.cryptotoken.tkmanager.utils.WindowsCertChecker;
import com.renmetia.cryptotoken.tkmanager.utils.WindowsCertUtil;
import com.renmetia.utils.OSUtils;
import com.renmetia.utils.SerialUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * TkManager adapter for the Windows certificate store (SunMSCAPI).
 */
public final class TKManagerWindows extends TKManagerAbstract {
	private static final Logger log = Logger.getLogger(TKManagerWindows.class);
	/**
	 * Set by get() on its first call on Windows and returned on every later call.
	 */
	private static TKManagerWindows windows = null;
	/**
	 * Filled only on Windows by the static block, and passed as the provider on every Windows-MY
	 * keystore load.
	 */
	private static Provider providerMSCAPI;
	/**
	 * Cached by getSerialNumberToken after its first call, including the fallback value.
	 */
	private String serialNumber;
	/**
	 * Aliases returned by getAlias. It stays null until the first reload succeeds; reload replaces
	 * it when the filtered set changes and then prunes names the keystore lacks.
	 */
	private Set<String> currentAliases;

	// registra SunMSCAPI y BouncyCastle sólo en Windows
	static {
		if (OSUtils.isWindows()) {
			try {
				// Any Throwable in this block is only logged, so providerMSCAPI can stay unset and
				// later keystore loads then fail.
				providerMSCAPI = Security.getProvider("SunMSCAPI");
				Security.addProvider(providerMSCAPI);
				AgregarProveedor.agregarBouncyCastleProvider();
			} catch (Throwable e) {
				log.error(e);
			}
		}
	}

	/**
	 * Returns the singleton instance, created on first call; null when not
	 * running on Windows.
	 * 
	 * @return TKManager
	 */
	public static TKManagerAbstract get() {
		// On other systems no instance is made and null is returned.
		if (windows == null && OSUtils.isWindows()) {
			windows = new TKManagerWindows();
		}
		return windows;
	}

	/**
	 * Loads the Windows store.
	 */
	private TKManagerWindows() {
		reload(true);
	}

	@Override
	public void reloadToken() {
		reload(false);
	}


	private void reload(boolean showTrayIcon) {
		// All three locks are held for the whole comparison and reload and are released in reverse
		// order when the block ends.
		try (Locker locker = getLocker().acquireLock(); //
				Locker certPropSvc = LockerImpl.get("certpropsvc").acquireLock();
				Locker smartCardLock = CardDetector.acquireLock();) {
			boolean reload = false;
			try {
				Set<String> filteredAliases = WindowsCertChecker.filterWindowsCertificates(null, false,
						true);
				// With cached {A,B} and filtered {A,C}, C is new, so reload becomes true, the
				// second loop is skipped and the cache becomes {A,C}.
				if (currentAliases != null) {
					for (String alias : filteredAliases) {
						if (!currentAliases.contains(alias)) {
							log.info("hay que recargar windows porque hay al menos un alias nuevo:" + alias);
							reload = true;
							break;
						}
					}
					if (!reload) {
						for (String alias : currentAliases) {
							if (!filteredAliases.contains(alias)) {
								log.info(
										"hay que recargar windows porque hay al menos un alias que ya no esta:" + alias);
								reload = true;
								break;
							}
						}
					}
					if (reload) {
						currentAliases = filteredAliases;
					}
				} else {
					currentAliases = filteredAliases;
					reload = true;
				}
				log.info("check reload windows:" + reload);
			} catch (IOException e) {
				log.error(e);
				// An I/O failure is tolerated once aliases exist: reload stays false and the
				// previous store and aliases are kept. On the first load it becomes
				// ERR_WINDOWS_LOAD.
				if (currentAliases == null) {
					throw new ANFKeyStoreException("ERR_WINDOWS_LOAD", e);
				}
			}
			if (reload) {
				// A new keystore object replaces the previous one on every real reload.
				store = KeyStore.getInstance("Windows-MY", providerMSCAPI);

				store.load(null, null);
				Enumeration<String> windowsAliases = store.aliases();
				Set<String> set = new TreeSet<String>(Collections.list(windowsAliases));
				Set<String> delete = new TreeSet<String>();
				// Names that the checker reports but the keystore lacks are removed from the
				// cache. For example, filtered {A,C} with keystore {A} leaves {A}.
				for (String alias : currentAliases) {
					if (!set.contains(alias)) {
						delete.add(alias);
					}
				}
				// This is logged at error level even when the set is empty.
				log.error("aliases no validos de windows: " + delete);

				for (String alias : delete) {
					currentAliases.remove(alias);
				}
				log.info("aliases filtrados de windows: " + currentAliases);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new ANFKeyStoreException("ERR_WINDOWS_LOAD", e);
		}
	}

	@Override
	public void resetToken() {
		reloadToken();
	}

	/**
	 * Returns the computer serial number, or a string of zeros if it can't be
	 * read.
	 * 
	 * @return String
	 */
	@Override
	public String getSerialNumberToken() {
		if (serialNumber == null) {
			// The fallback is used only when a RuntimeException is thrown, and it is cached like a
			// real serial.
			String serial = "0000000000000000";
			try {
				serial = SerialUtils.getComputerSerialNumber();
			} catch (RuntimeException e) {
				log.error(e);
			}
			serialNumber = serial;
			log.info("WINDOWS SERIAL NUMBER:" + serialNumber);
		}
		return serialNumber;
	}

	/**
	 * Transform data to sign depending on the signature algorithm. For
	 * NONEwithRSA the known DigestInfo header is stripped.
	 * 
	 * @param data          the data to sign
	 * @param signAlgorithm signature algorithm
	 * @return byte array for sign in Windows Store, null if no header matches
	 */
	private byte[] transformDataToSign(byte[] data, String signAlgorithm) {
		byte[] dataToSign = null;
		switch (signAlgorithm) {
		case "NONEwithRSA":
			// Each candidate header is compared with an equally long prefix of data; Arrays.copyOf
			// zero-pads data shorter than the header. For a 19-byte header followed by a 32-byte
			// digest, the 32 digest bytes are returned. When no header matches, null is returned.
			for (int i = 0; i < SIGN_ALG.length; i++) {
				byte[] header = HEADERS[i];
				if (Arrays.equals(header, Arrays.copyOf(data, header.length))) {
					dataToSign = Arrays.copyOfRange(data, header.length, data.length);
					break;
				}
			}
			break;
		default:
			// Other algorithms pass the data through unchanged.
			dataToSign = data;
		}
		return dataToSign;
	}

	/**
	 * Codifica un DigestInfo usando DER de PKCS#1.
	 *
	 * @param digestAlgorithm algoritmo con el que se ha generado el resumen.
	 * @param digest          data already hashed
	 * @return the digest encoded as a DigestInfo Sequence.
	 */
	public static byte[] encodeRSADigest(String digestAlgorithm, byte[] digest) {
		try {
			// Codificamos el AlgordithmIdentifier
			final AlgorithmIdentifier mechInfo = new DefaultDigestAlgorithmIdentifierFinder()
					.find(digestAlgorithm);
			final AlgorithmIdentifier algId = new AlgorithmIdentifier(mechInfo.getAlgorithm());

			// Coddificamos el DigestInfo
			final DigestInfo digestInfo = new DigestInfo(algId, digest);
			// The result is the DER SEQUENCE of the algorithm identifier and the digest as an
			// OCTET STRING.
			return digestInfo.getEncoded("DER");
		} catch (IOException e) {
			throw new ANFKeyStoreException(e);
		}
	}

	/**
	 * Generate a self signed certificate.
	 * 
	 * @param certGen    generator of certificate
	 * @param privateKey key used to sign
	 * @return X509Certificate
	 */
	@Override
	protected X509Certificate generateAutosignedCertificate(X509v3CertificateBuilder certGen, PrivateKey privateKey) {
		Security.getProvider("BC");
		return super.generateAutosignedCertificate(certGen, privateKey);
	}

	public void saveKeyPairInStore(String alias, X509Certificate[] certChain, PrivateKey privKey,
			int keySize) {
		try {
			// Ordenamos la cadena de certificados
			X509Certificate[] chain = CertUtils.sortChain(certChain);
			store.setKeyEntry(alias, privKey, null, chain);
		} catch (Exception ex) {
			log.error(ex);
			throw new ANFKeyStoreException("ERR_SAVE_STORE", ex);
		}
	}

	/*----------------------------------------------------------------------------------
	 * ---------------------OVERRIDE
	 * OBLIGATORIOS,-----------------------------------------
	 * ------------------------------------------------
	 */
	/**
	 * return aliases of the Windows store
	 */
	@Override
	public Enumeration<String> getAlias() {
		log.debug("getAlias current: " + currentAliases);
		// The enumeration is built over the live cached set.
		return Collections.enumeration(currentAliases);
	}

	/**
	 * Unsupported operation for the Windows store
	 */
	@Override
	public String getPrPath() {
		throw new UnsupportedOperationException("getPrPath is not supported");
	}


	@Override
	public LockerImpl getLocker() {
		// This named lock is shared with reload, which acquires it before touching the store.
		return LockerImpl.get("windows.store");
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		PrivateKey privateKey;
		try {
			// The key is read with a null password, matching how saveKeyPairInStore writes it.
			privateKey = (PrivateKey) store.getKey(alias, null);
		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException ex) {
			throw new ANFPrivateKeyException();
		}
		return privateKey;
	}

	@Override
	public PublicKey getPublicKey(String alias) {
		try {
			return store.getCertificate(alias).getPublicKey();
		} catch (KeyStoreException ex) {
			throw new ANFCertificateException();
		}
	}


	@Override
	protected KeyPair generateKeyPair(int keySize) {
		try {
			// The RSA pair is generated with the BouncyCastle provider at keySize bits, for
			// example 2048.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", Security.getProvider("BC"));
			kpg.initialize(keySize);
			return kpg.generateKeyPair();
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyPairException(ex);
		}
	}

	/**
	 * @param data the first element, if present, is the alias
	 */
	@Override
	public AuthHandler getAuthHandler(Object... data) {
		String alias = null;
		// Only the first element is read, through toString; with no data the handler receives a
		// null alias.
		if (data != null && data.length > 0)
			alias = data[0].toString();
		return new AuthHandlerImpl(this, alias);
	}

	@Override
	public void removeCertificate(String alias) throws Throwable {
		super.removeCertificate(alias);
		// After the removal the store is persisted so the change reaches Windows.
		saveStore();
	}

	@Override
	protected void removeCertificateForced(String alias) {
		super.removeCertificateForced(alias);
		// The forced removal is persisted the same way.
		saveStore();
	}

	/**
	 * Cuando se realizan cambios en el KeyStore como borrar o añadir certificados
	 * "saveStore" se llama para que los cambios se guarden.
	 */
	@Override
	public void saveStore() {
		try {
			// The MSCAPI keystore takes no stream or password here; store(null, null) pushes
			// pending changes to the Windows store.
			store.store(null, null);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new ANFKeyStoreException("ERR_SAVE_STORE", e);
		}

	}

	/**
	 * 
	 * @return "Windows"
	 */
	@Override
	public String getName() {
		return "Windows";
	}


	@Override
	protected String getImportTitle(String alias) {
		// The title is the configured prefix, the alias, then the Windows-specific suffix, with no
		// separators added.
		final String title = Confis.get().getString("importAlias") + alias + Confis.get().getString("importAliasWin");
		return title;
	}

	protected byte[] generateCertificate(String alias, KeyPair kp, X509v3CertificateBuilder certGen,
			ASN1Set attributes, String signAlias, int keySize, String signAlg) {

		X509Certificate autoSignedCertifcate = null;
		// 1-guardar key en windowsStore
		autoSignedCertifcate = generateAutosignedCertificate(certGen, kp.getPrivate());
		saveKeyPairInStore(alias, new X509Certificate[] { autoSignedCertifcate }, kp.getPrivate(), keySize);

		// 2-generar P10 a partir del certificado autofirmado
		Provider prov = Security.getProvider("BC");
		// The request uses the subject and public key of the stored certificate and is signed with
		// the same private key through BouncyCastle.
		byte[] csr = createPKCS10(attributes, signAlg, autoSignedCertifcate.getSubjectX500Principal(),
				autoSignedCertifcate.getPublicKey(), prov, kp.getPrivate());
		return csr;

	}

	@Override
	protected boolean supportPUK() {
		// The Windows store has no PUK.
		return false;
	}


	@Override
	public void importCertificate(String alias, X509Certificate[] certs) {
		// Only the end-entity certificate is imported, at the index that getFinalCert returns.
		// When that index is -1 nothing is imported, and the alias is not used.
		int finalCert = CertUtils.getFinalCert(certs);
		if (finalCert != -1) {
			final X509Certificate cert = certs[finalCert];
			WindowsCertUtil.importUserCertificate(cert);
		}
	}

	@Override
	public X509Certificate createCertAndKeyPair(String alias, X500Name x500Name, BigInteger serialCert,
			Date notBefore, Date notAfter, int keySize, char[] pass) throws PINLOCKEDException {
		// The Windows store cannot create certificates directly; keys and requests go through
		// generateCertificate instead.
		throw new UnsupportedOperationException("ERR_WINDOWS_STORE_IMPORT_NOT_AVAILABLE");
	}

	@Override
	public boolean changePIN(String alias) {
		// The Windows store does not support PIN changes, so both overloads throw.
		throw new UnsupportedOperationException("ERR_WINDOWS_STORE_CHANGE_PIN_NOT_AVAILABLE");
	}

	@Override
	public boolean changePIN(String alias, char[] old, char[] newPIN, char[] newPuk) {
		throw new UnsupportedOperationException("ERR_WINDOWS_STORE_CHANGE_PIN_NOT_AVAILABLE");
	}

}
