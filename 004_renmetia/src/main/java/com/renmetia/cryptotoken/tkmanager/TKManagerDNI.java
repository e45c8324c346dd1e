/*
 * Gives access to a DNI card through PKCS#11. Each key store request builds a fresh JNAProvider
 * over the card's module and slot, and retries the load a few times if it fails. The first alias
 * listing caches the certificate chains in certMap. Later alias, certificate and chain lookups
 * check that cache before reading the card. Every store use goes through useKeyStoreLocking, which
 * takes the "dni-pkcs11" lock and then, while the store loads, the instance locker and the card
 * detector lock. Signing logs in with the given PIN first.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFPrivateKeyException;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.token.detect.impl.CardDetector;
import com.renmetia.cryptotoken.tkmanager.utils.UtilsPki;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.provider.JNAProvider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class TKManagerDNI extends TKManagerPKCS11 {
	private static final Logger log = Logger.getLogger(TKManagerDNI.class);
	private P11Manager p11;
	/**
	 * Cache from alias to X.509 chain, filled only by getAlias. Because it is a TreeMap, aliases
	 * served from the cache come back in sorted order.
	 */
	private Map<String, X509Certificate[]> certMap = new TreeMap<>();
	private boolean loaded = false;

	protected TKManagerDNI(P11Manager p11, long slot) throws KeyStoreException, IOException {
		super(p11, slot, false);
		this.p11 = p11;
		// MAX_PIN and MAX_PUK are inherited fields, assigned after the super constructor has run.
		MAX_PIN = 3;
		MAX_PUK = 1;
	}

	@Override
	public KeyStore getKeyStore() {
		KeyStore store = null;
		// Locks are taken in a fixed order, the instance locker and then the card detector, and
		// are released in reverse order. Any failure, including a load that kept failing, surfaces
		// as a RuntimeException.
		try (Locker locker = getLocker().acquireLock()) {
			try (Locker smartCardLock = CardDetector.acquireLock()) {
				store = loadStore(0);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return store;
	}

	/**
	 * Retry by recursion: retries starts at 0, and each failure waits two seconds and calls again
	 * with retries + 1. At most four load attempts are made before the last exception is thrown.
	 */
	private KeyStore loadStore(int retries) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore store;
		try {
			log.info("cargando store del DNI del slot " + slot + " intento " + retries);
			// A new P11Manager is built on the same module for every load, so each call returns a
			// separate KeyStore instance.
			JNAProvider provider = new JNAProvider(new P11Manager(p11.getDllModule()), slot);
			store = KeyStore.getInstance("PKCS11", provider);
			store.load(null, null);
		} catch (Exception e) {
			if (retries >= 3) {
				throw e;
			}
			log.info("dio error cargar el store del DNI: " + e.getMessage() + ", esperando unos segundos para reintentar");
			try {
				TimeUnit.SECONDS.sleep(2);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			store = loadStore(retries + 1);
		}
		return store;
	}

	@Override
	public synchronized Enumeration<String> getAlias() {
		// Once the cache is filled, the card is not read again for aliases.
		if (loaded) {
			return Collections.enumeration(certMap.keySet());
		}
		return useKeyStoreLocking(keyStore -> {
			try {
				Enumeration<String> aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					Certificate[] certs = keyStore.getCertificateChain(alias);

					// Aliases without a chain are not cached, but keyStore.aliases() below still
					// returns them.
					if (certs != null) {
						X509Certificate[] chain = CertUtils.toX509(certs);
						certMap.put(alias, chain);
					}
				}
				loaded = true;
				return keyStore.aliases();
			} catch (KeyStoreException e) {
				log.error("error listando aliases", e);
			}
			// After a KeyStoreException, loaded stays false, so the next call reads the card
			// again.
			return Collections.emptyEnumeration();
		});
	}

	@Override
	public synchronized X509Certificate getCertificate(String alias) {
		X509Certificate[] chain = certMap.get(alias);
		int finalCert = -1;

		// getFinalCert returns -1 when it finds no end-entity certificate. In that case, or when
		// no chain is cached, the certificate is read from the card.
		if (chain != null && (finalCert = CertUtils.getFinalCert(chain)) != -1) {
			return chain[finalCert];
		}

		return useKeyStoreLocking(keyStore -> {
			try {
				return (X509Certificate) keyStore.getCertificate(alias);
			} catch (KeyStoreException e) {
				log.error("error al cargar el certificado con alias " + alias, e);
			}

			return null;
		});

	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		X509Certificate[] cachedChain = certMap.get(alias);
		if (cachedChain != null) {
			// The chain goes through CertUtils.fillChain on every call, whether it comes from the
			// cache or from the store.
			return CertUtils.fillChain(cachedChain);
		}

		return useKeyStoreLocking(keyStore -> {
			Certificate[] certs = null;
			try {
				certs = keyStore.getCertificateChain(alias);
			} catch (KeyStoreException e) {
				log.error("error cargando los certificados del alias " + alias, e);
			}
			if (certs == null) {
				return null;
			}
			X509Certificate[] chain = CertUtils.toX509(certs);
			chain = CertUtils.fillChain(chain);
			return chain;
		});

	}

	@Override
	public byte[] signData(String alias, byte[] data, String signAlgorithm) {
		return signData(alias, data, signAlgorithm, null);
	}

	@Override
	public byte[] signData(String alias, byte[] data, String signAlgorithm, char[] pin) {
		return useKeyStoreLocking(keyStore -> sign(alias, data, signAlgorithm, pin, keyStore));
	}

	private byte[] sign(String alias, byte[] data, String signAlgorithm, char[] pin, KeyStore keyStore) {
		try {
			// Login runs before getKey on every attempt. If signing fails with the message
			// CKR_USER_NOT_LOGGED_IN, the whole sequence, login included, is repeated on the same
			// store. Any other throwable is wrapped in ANFPrivateKeyException.
			login(new LoginAction(keyStore), pin);
			PrivateKey key = (PrivateKey) keyStore.getKey(alias, pin);
			log.info("llave privada del DNI cargada, firmando...");
			try {
				return UtilsPki.signData(data, key, signAlgorithm, keyStore.getProvider());
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().equals("CKR_USER_NOT_LOGGED_IN")) {
					return sign(alias, data, signAlgorithm, pin, keyStore);
				}
				throw e;
			}
		} catch (Throwable e) {
			throw new ANFPrivateKeyException(e);
		}
	}

	/**
	 * The "dni-pkcs11" lock is held both while the store loads and while the action runs. An
	 * IOException from taking or releasing the lock becomes a RuntimeException.
	 */
	private <R> R useKeyStoreLocking(Function<KeyStore, R> action) {
		try (Locker lock = LockerImpl.lock("dni-pkcs11")) {
			return action.apply(getKeyStore());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected PKCS11Type getType() {
		return PKCS11Type.DNI;
	}

	@Override
	protected String getLockString() {
		return "dni";
	}

	@Override
	public AuthHandler getAuthHandler(Object... data) {
		return null;
	}

	@Override
	public boolean accept(ProfilePolicy profile) {
		// Only QSCD profiles are accepted.
		return ProfilePolicy.isQSCD(profile);
	}

	@Override
	public boolean isHSM() {
		return true;
	}
}
