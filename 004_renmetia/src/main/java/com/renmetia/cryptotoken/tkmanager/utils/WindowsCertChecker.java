/*
 * Walks the certificates of the Windows store opened by WindowCertFunctions and either deletes
 * entries or collects aliases for them. Each public operation takes the lock from getLocker,
 * pauses briefly, opens the store, steps through it with readNextSignCertContext, and closes the
 * store in a finally block. A certificate counts as a smart card one by its key provider name, and
 * such a certificate is treated as connected when a trial signature with it succeeds. main repeats
 * the removal every two seconds.
 */
package com.renmetia.cryptotoken.tkmanager.utils;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.exception.WindowsCertUtilException;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.utils.DatosPersonales;
import com.sun.jna.platform.win32.WinCrypt;

import java.io.IOException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Hex;

public class WindowsCertChecker {

	/**
	 * Property id passed to getProperty to read the friendly name, which becomes the alias when no
	 * smart card container name is available.
	 */
	public static final int CERT_FRIENDLY_NAME_PROP_ID = 11;
	private static final Logger log = Logger.getLogger(WindowsCertChecker.class);

	/**
	 * Remove certificates from windows store that requires drivers or middlewares no longer present.
	 * 
	 * @return the number of deleted certificates
	 * @throws IOException
	 */
	public static int removeDisconnectedWindowsCertificates() throws IOException {
		// With null serials, no serial matching happens, so only smart card certificates that fail
		// a trial signature are deleted.
		return WindowsCertChecker.removeDisconnectedWindowsCertificates(null, true);
	}

	/**
	 * Remove certificates from windows store that use a set of specified serials or requires drivers or middlewares no
	 * longer present.
	 * 
	 * @param serials
	 *            serial numbers of the certificates to delete
	 * @param deleteSmartCardCerts
	 *            true to delete smart card certificates that cannot sign anymore
	 * @throws IOException
	 * @return the number of deleted certificates
	 */
	public static int removeDisconnectedWindowsCertificates(Set<String> serials, boolean deleteSmartCardCerts)
			throws IOException {
		int deleted = 0;
		// The try-with-resources releases the lock even when a store call throws.
		try (Locker locker = WindowsCertChecker.getLocker().acquireLock()) {
			try {
				// An interruption of this pause is only printed, and the work goes on.
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			WinCrypt.HCERTSTORE certStore = WindowCertFunctions.openCertStore();
			try {
				WinCrypt.CERT_CONTEXT.ByReference signCertContext = null;
				// Passing the previous context advances the enumeration; passing null starts again
				// at the first certificate, which is what happens after each successful deletion.
				while ((signCertContext = readNextSignCertContext(certStore, signCertContext)) != null) {

					// Stays true until a serial match has deleted this certificate, so a context
					// that was already deleted is not used for the smart card test.
					boolean delete = true;
					// A null or empty set disables serial matching.
					if (serials != null && !serials.isEmpty()) {
						String serialNumber = WindowCertFunctions.getSerialNumber(signCertContext);
						if (serials.contains(serialNumber)) {
							if (WindowCertFunctions.delete(signCertContext)) {
								log.info("eliminado cert con serial " + serialNumber);
								deleted++;
								// Restarts the walk from the first certificate instead of
								// advancing from a deleted context.
								signCertContext = null;
								delete = false;
							}
						}
					}

					if (deleteSmartCardCerts && delete) {
						// Also reached when a serial matched but the deletion failed, so that
						// certificate still gets the smart card test.
						WinCrypt.CRYPT_KEY_PROV_INFO provider = WindowCertFunctions.getProvider(signCertContext);
						boolean smartCardProvider = isSmartCardProvider(provider);
						if (smartCardProvider) {
							// A false result means the key can no longer produce a signature, so
							// the certificate is treated as disconnected.
							boolean result = WindowCertFunctions.sign(null, signCertContext);
							log.info(" result of windows signature:" + result);
							if (!result) {
								log.info("deleting windows certificate");
								if (WindowCertFunctions.delete(signCertContext)) {
									deleted++;
									signCertContext = null;
								}
							}
						}

					}

				}
			} finally {
				// Runs before the lock is released, so the store is closed while the lock is still
				// held.
				WindowCertFunctions.closeCertStore(certStore);
				try {
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
		// Counts only deletions that reported success.
		return deleted;
	}

	private static WinCrypt.CERT_CONTEXT.ByReference readNextSignCertContext(WinCrypt.HCERTSTORE certStore,
			WinCrypt.CERT_CONTEXT.ByReference signCertContext) {
		try {
			// A Throwable from advancing makes the walk restart at the first certificate; if the
			// retry also fails, the error propagates.
			return Crypt32.INSTANCE.CertEnumCertificatesInStore(certStore, signCertContext);
		} catch (Throwable e) {
			// restart the enumeration from the first certificate of the store
			log.info("reintentando lectura de proximo SignCertContext");
			return Crypt32.INSTANCE.CertEnumCertificatesInStore(certStore, null);
		}
	}

	/**
	 * Filters certificates from windows store that requires drivers or middlewares no longer present.
	 * 
	 * @param aliases
	 *            aliases to accept; null or empty accepts all
	 * @param includeCSPAlias
	 *            true when certificates from a CSP provider must be included in the list.
	 * @param removeDisconnected
	 *            true to delete disconnected smart card certificates instead of failing.
	 * @throws IOException
	 * @throws WindowsCertUtilException
	 *             if a disconnected smart card certificate is found and cannot be deleted.
	 * 
	 * @return a set of alias of filtered certificates
	 */
	public static Set<String> filterWindowsCertificates(Set<String> aliases, boolean includeCSPAlias,
			boolean removeDisconnected) throws IOException {
		// A TreeSet keeps the returned aliases sorted and free of duplicates, which is also what
		// the skip check below relies on.
		Set<String> filtered = new TreeSet<String>();
		try (Locker locker = WindowsCertChecker.getLocker().acquireLock()) {
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			WinCrypt.HCERTSTORE certStore = WindowCertFunctions.openCertStore();
			try {
				WinCrypt.CERT_CONTEXT.ByReference signCertContext = null;

				while ((signCertContext = readNextSignCertContext(certStore, signCertContext)) != null) {

					WinCrypt.CRYPT_KEY_PROV_INFO provider = WindowCertFunctions.getProvider(signCertContext);
					boolean smartCardProvider = isSmartCardProvider(provider);
					String alias = null;
					if (smartCardProvider) {
						// The container name is used for smart card keys; if it is null, the
						// friendly name below is used instead.
						alias = provider.pwszContainerName;
					}

					if (alias == null) {
						alias = WindowCertFunctions.getProperty(signCertContext, CERT_FRIENDLY_NAME_PROP_ID);
					}

					if (alias != null) { // already used
						// CN values are stored in the same set, so a later certificate whose alias
						// equals an accepted CN is also skipped without a trial signature.
						if (filtered.contains(alias)) {
							continue; // alias already tested against a different certificate.
						}
					}
					log.info("probando windows alias: " + alias);
					// Non smart card certificates are accepted without a signing test.
					boolean result = !smartCardProvider ? true : WindowCertFunctions.sign(alias, signCertContext);
					log.info(" result of windows signature:" + result + " " + alias);
					if (result) {
						boolean accepted = false;
						boolean useCN = false;

						log.info(" alias:" + alias);

						// Example: a smart card certificate with container c1 and includeCSPAlias
						// false lands in the next branch and is ignored. With includeCSPAlias true
						// but c1 not in aliases, its subject CN is tried instead. A non smart card
						// certificate whose alias is not listed matches no branch and is ignored.
						if (alias != null && (!smartCardProvider || includeCSPAlias)
								&& (aliases == null || aliases.isEmpty() || aliases.contains(alias))) {
							accepted = filtered.add(alias);
						} else if (smartCardProvider) {
							if (includeCSPAlias) {
								useCN = true;
							}
						} else if (alias == null) {
							useCN = true;
							log.info("usando CN porque no tiene alias");
						}

						if (useCN) {
							X500Name name = WindowCertFunctions.getSubject(signCertContext);
							if (name != null) {
								DatosPersonales dp = new DatosPersonales(name);
								String cn = dp.getCN();
								log.info(" alias cn:" + cn);
								if (cn != null
										&& (aliases == null || aliases.isEmpty() || aliases.contains(cn))) {
									accepted = filtered.add(cn);
								}
							}
						}

						// Also logged when add returned false because the alias or CN was already
						// collected.
						if (!accepted) {
							log.info("alias ignored: " + alias + " provider: "
									+ (provider != null ? provider.pwszProvName : ""));
						}

					} else if (!removeDisconnected) {

						// The store is closed by the finally block before the exception leaves the
						// lock scope.
						throw new WindowsCertUtilException("ERR_DISCONNECTED_SMART_CARD");// smart card disconnect

					} else if (smartCardProvider) {

						if (WindowCertFunctions.delete(signCertContext)) {
							// After a successful deletion the walk restarts from the first
							// certificate; a failed deletion throws, just as it would without
							// removeDisconnected.
							signCertContext = null;
						} else {
							throw new WindowsCertUtilException("ERR_DISCONNECTED_SMART_CARD");
						}
					}

				}

			} finally {
				WindowCertFunctions.closeCertStore(certStore);
			}
		}
		return filtered;
	}

	/**
	 * Examples: a Microsoft name containing Cryptographic Provider gives false; a Microsoft Smart
	 * Card Key Storage Provider gives true through the first test; any non-Microsoft name gives
	 * true; a null provider or provider name gives false.
	 */
	private static boolean isSmartCardProvider(WinCrypt.CRYPT_KEY_PROV_INFO provider) {
		if (provider != null && provider.pwszProvName != null) {
			if (provider.pwszProvName.contains("Smart Card")) {
				return true;
			} else if (provider.pwszProvName.contains("Microsoft")) {
				if (provider.pwszProvName.contains("Cryptographic Provider")
						|| provider.pwszProvName.contains("Key Storage Provider")) {
					// Microsoft software providers are not treated as smart cards
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public static Set<String> testListCerts() throws IOException {
		Set<String> filtered = new TreeSet<String>();
		try (Locker locker = WindowsCertChecker.getLocker().acquireLock()) {
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			WinCrypt.HCERTSTORE certStore = WindowCertFunctions.openCertStore();
			try {
				WinCrypt.CERT_CONTEXT.ByReference signCertContext = null;

				while ((signCertContext = readNextSignCertContext(certStore, signCertContext)) != null) {

					// Prints the serial of every certificate in the chain, then checks that the
					// key can both encrypt and sign a small sample.
					X509Certificate[] chain = WindowCertFunctions.getCertChain(signCertContext);
					for (int i = 0; i < chain.length; i++) {
						System.out.println(chain[i].getSerialNumber());
					}

					try {
						byte[] data = "test".getBytes();
						byte[] encrypt = WindowCertFunctions.encrypt(signCertContext, data);
						System.out.println(Hex.toHexString(encrypt));
						String id = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
						byte[] signedData = WindowCertFunctions.sign(signCertContext, id, data);
						CMSSignedData cms = new CMSSignedData(signedData);
						// Only the first signer of the CMS structure is taken, and its raw
						// signature is verified against the public key of chain[0].
						SignerInformation signer = cms.getSignerInfos().iterator().next();
						signedData = signer.getSignature();
						// Security.getProvider returns null when no provider named BC is
						// registered.
						UtilsPki.verifyData(data, signedData, chain[0].getPublicKey(), "SHA256withRSA",
								Security.getProvider("BC"));
					} catch (IOException | SignatureException | CMSException e) {
						e.printStackTrace();
					}

				}

			} finally {
				WindowCertFunctions.closeCertStore(certStore);
			}
		}
		return filtered;
	}

	public static void main(String[] args) throws Throwable {
		AgregarProveedor.agregarBouncyCastleProvider();
		Arrays.asList(new String[0]);

		// Loops forever; the two second pause in finally also follows a failed pass.
		while (true) {
			{
				try {
					WindowsCertChecker.removeDisconnectedWindowsCertificates();
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					TimeUnit.SECONDS.sleep(2);
				}
			}
		}
	}

	public static LockerImpl getLocker() {
		// Index 2 is normally the caller of getLocker, because indexes 0 and 1 are getStackTrace
		// and getLocker itself.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack.length > 2) {
			System.out.println("trying acquire lock from " + stack[2].getClassName() + ":" + stack[2].getMethodName());
		}
		// Every caller asks for the same lock name, so the operations here are serialised against
		// one another through LockerImpl.
		LockerImpl locker = LockerImpl.get("windows.store");
		return locker;
	}

}
