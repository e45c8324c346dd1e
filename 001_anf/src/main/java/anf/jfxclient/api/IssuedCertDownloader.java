/*
 * Works out whether a certificate has been issued for a key pair and, when asked, fetches the
 * issued chain into a PFX file, a PKCS#11 token or a local .p7b file. Keys come from a CSR file, a
 * PFX or the aliases on a token. The server is queried by a hex SHA-1 hash of the public key, or
 * through the download helpers for each alias. A chain counts as issued only when it has more than
 * one certificate. isCertRenewed is the entry point that picks a path from the request data and
 * sets the request's certificate state from the outcome.
 */
package anf.jfxclient.api;

import anf.jfxclient.exceptions.CertCreatorDownloadException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.models.CertState;
import anf.jfxclient.models.DownloadCertificateResult;
import anf.jfxclient.models.X509CertificateChainInAlias;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.generator.pkcs10.PKCS10Reader;
import com.renmetia.cert.issued.download.client.CertIssuedDownloadClient;
import com.renmetia.cert.issued.download.client.impl.CertIssuedDownloadClientImpl;
import com.renmetia.cert.issued.download.client.request.CertProfileDownloadRequest;
import com.renmetia.cert.issued.download.client.response.CertProfileDownloadResponse;
import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.download.IssuedCertDownloadClient;
import com.renmetia.cryptotoken.download.IssuedCertificateDownloader;
import com.renmetia.cryptotoken.filecert.FileCertUtils;
import com.renmetia.cryptotoken.oid.OIDUtils;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.PKCS10RequestFactory;
import com.renmetia.pkcs10.utils.PKCS10Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

public class IssuedCertDownloader {

	private static final Logger log = LogManager.getLogger(IssuedCertDownloader.class);

	/**
	 * Hashes the CSR's encoded public key with SHA-1 and hex-encodes it, giving 20 bytes as 40 hex
	 * characters, then asks the server by that hash. Any failure, from an unreadable CSR to a
	 * network error, is wrapped in CertCreatorDownloadException.
	 */
	public boolean isCertEmitted(File csr) {
		try (FileInputStream in = new FileInputStream(csr)) {
			PKCS10Request pkcs10Request = PKCS10Reader.readPKCS10(in);
			PublicKey publicKey = PKCS10Utils.extractPublicKey(pkcs10Request);
			byte[] publicKeyHash = MessageDigest.getInstance("SHA-1").digest(publicKey.getEncoded());
			String publicKeyHashHex = new String(Hex.encode(publicKeyHash));
			return isCertEmitted(publicKeyHashHex);
		} catch (Exception e) {
			throw new CertCreatorDownloadException(e);
		}
	}

	/**
	 * True only when the server answers with success and the decoded PKCS#7 holds at least two
	 * certificates. A one-certificate chain gives false.
	 */
	private boolean isCertEmitted(String publicKeyHash) {
		final CertIssuedDownloadClient client = new CertIssuedDownloadClientImpl(Configurator.getClientConfig());
		try {
			CertProfileDownloadResponse resp = client.downloadIssuedCertificate(new CertProfileDownloadRequest(publicKeyHash));
			if (resp.isSuccess()) {
				String pkcs7 = resp.getPkcs7(); // el certificado está en pkcs7
				X509Certificate[] chain = CertUtils.getCertificates(new ByteArrayInputStream(Base64.getDecoder()
						.decode(pkcs7)));
				if (chain != null && chain.length > 1) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new CertCreatorDownloadException(e);
		}
	}
    
	/**
	 * Looks for a matching chain through the token aliases; an alias with no locator match leaves
	 * the certificates null, so this returns false.
	 */
	public boolean isSignCertEmitted(ManagerType type, String serial, String locator) {
		X509Certificate[] chain = getX509CertificatesChain(type, serial, locator).getCertificates();

		if (chain != null && chain.length > 1) {
			return true;
		} else {
			return false;
		}
	}

	private int downloadCert(final File pfx, final String pin) {
		IssuedCertificateDownloader certificateDownloader = new IssuedCertificateDownloader();
		return certificateDownloader.recibirToPFX(pfx, pin.toCharArray());
	}

	/**
	 * Returns whatever processIssued reports for the chain it writes into the PFX. Without a CSR
	 * the key comes from the PFX, and a CSR is regenerated for later calls.
	 */
	public boolean downloadEmittedCert(final File pfx, final File csr, final String pin) throws Throwable {
		PublicKey publicKey;
		if(!csr.exists()) {
			// sin CSR: se toma la clave del PFX y se regenera el CSR en el repositorio
			publicKey = DownloaderUtils.getPublicKeyFromPFK(pfx, pin);
			// The locator is the PFX file name without its extension, so "ABC123.pfx" gives
			// "ABC123", and the CSR goes into that folder under the repository.
			final String locator = pfx.getName().replaceAll(".pfx", "");
			final File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
			final File certRepository = new File(anfcmRepository, locator);
			try {
				new CertExporter(certRepository).exportCertToCSR(locator);
			} catch (Exception e) {
				// A failed CSR export is only logged, because the public key has already been read
				// from the PFX and the download can still go ahead.
				Log4jFacade.logException(IssuedCertDownloader.class, e.getMessage(), e);
			}
		} else {
			publicKey = DownloaderUtils.getPublicKeyFromCSR(csr);
		}

		if (publicKey == null)
			throw new CertCreatorDownloadException("ERR_PUBLIC_KEY_NOT_FOUND");

		try {
			final CertIssuedDownloadClient client = new CertIssuedDownloadClientImpl(Configurator.getClientConfig());
			// obtener cadena de certificados emitido
			X509Certificate[] issuedChain = DownloaderUtils.getChainFromSealSSLCertificate(client, publicKey);

			// The seal/SSL lookup is tried first; a null result falls back to the
			// signature-certificate lookup by the same key, and only when both are null does the
			// method fail.
			if (issuedChain == null)
				issuedChain = DownloaderUtils.getChainFromSignCertificate(publicKey);
			
			if (issuedChain == null)
				throw new CertCreatorDownloadException("ERR_DOWNLOADING_ISSUED_CHAIN");
			return DownloaderUtils.processIssued(issuedChain, pfx, pin);
		} catch (CertCreatorDownloadException e) {
			throw e;
		} catch (Exception e) {
			Log4jFacade.logException(IssuedCertDownloader.class, "Error al descargar", e);
			throw new CertCreatorDownloadException(e);
		}
	}

	/**
	 * If the CSR file does not exist, nothing is requested and the default result (no change,
	 * empty alias) is returned. Server errors and any Throwable, including Errors, become a
	 * CertCreatorDownloadException that carries only the message.
	 */
	public DownloadCertificateResult downloadEmittedCertPKSC11(ManagerType type, File csr, boolean update) {
		DownloadCertificateResult result = new DownloadCertificateResult(false, "");
		// Registers the BouncyCastle provider before any certificate parsing in this path.
		AgregarProveedor.agregarBouncyCastleProvider();
		final CertIssuedDownloadClient client = new CertIssuedDownloadClientImpl(Configurator.getClientConfig());

		if (csr.exists()) {
			try (FileInputStream in = new FileInputStream(csr)) {

				PKCS10Request pkcs10Request = PKCS10Reader.readPKCS10(in);
				PublicKey publicKey = PKCS10Utils.extractPublicKey(pkcs10Request);
				byte[] publicKeyHash = MessageDigest.getInstance("SHA-1").digest(publicKey.getEncoded());
				String publicKeyHashHex = new String(Hex.encode(publicKeyHash));

				CertProfileDownloadResponse resp = client
						.downloadIssuedCertificate(new CertProfileDownloadRequest(publicKeyHashHex));
				System.out.println(resp.getSerialNumber());
				if (resp.isSuccess()) {
					String pkcs7 = resp.getPkcs7(); // el certificado está en pkcs7
					Log4jFacade.log(IssuedCertDownloader.class, "Convirtiendo a cadena de certificados", LogType.DEBUG);

					X509Certificate[] chain = CertUtils.getCertificates(new ByteArrayInputStream(Base64.getDecoder()
							.decode(pkcs7)));

					// A non-null response is passed on, so a later signature mismatch on the token
					// reports the server's error text.
					result = downloadToPKCSDevice(type, resp, chain, update);
				} else {
					System.out.println(resp.getError());
					throw new CertCreatorDownloadException(resp.getError());
				}
			} catch (Error | Exception e) {
				log.error("error descargando cert emitido en pks11", e);
				throw new CertCreatorDownloadException(e.getMessage());
			}
		}
		return result;

	}

	/**
	 * descarga a dispositivo PKSC11
	 * 
	 * @param type     el tipo de dispositivo
	 * @param resp     la respuesta del servidor con los certificados
	 * @param chain    la cadena de certificados en formato x509
	 * @param doUpdate si se importa la cadena en el dispositivo
	 * @return si hubo cambios y el alias del certificado
	 */
	private DownloadCertificateResult downloadToPKCSDevice(ManagerType type, CertProfileDownloadResponse resp,
			X509Certificate[] chain, boolean doUpdate) {

		ANFCryptoToken p11 = ANFControl.get().getInstance(type);

		return downloadToPKCSDevice(p11, resp, chain, doUpdate);
	}

	/**
	 * The first pass finds every alias whose certificate has the same encoded public key as the
	 * chain's end certificate. With doUpdate it imports the chain into each one. Without doUpdate
	 * it returns at the first match, where change is true only if the signatures differ. The
	 * second pass checks the first matching alias: equal signatures return that alias, otherwise
	 * it throws. A chain of fewer than two certificates, or no matching alias, returns change with
	 * a null alias.
	 */
	private DownloadCertificateResult downloadToPKCSDevice(ANFCryptoToken p11, CertProfileDownloadResponse resp,
			X509Certificate[] chain, boolean doUpdate) {
		boolean change = false;

		if (chain != null && chain.length > 1) {

			int finalCert = CertUtils.getFinalCert(chain);
			X509Certificate downloadedCert = chain[finalCert];

			// Reads the serial of token index 0; with no serial the device is treated as absent.
			String serial = p11.getSerialNumberToken(0);

			if (serial == null) {
				throw new CertCreatorDownloadException("ERR_SMARTCARD_NOT_FOUND");
			}

			Enumeration<String> aliases = p11.getAlias(serial);
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = p11.getCertificate(serial, alias);

				Log4jFacade.log(IssuedCertDownloader.class, "comprobando alias: " + alias + " sn: "
						+ cert.getSerialNumber() + " -> " + downloadedCert.getSerialNumber(), LogType.DEBUG);

				if (Arrays.areEqual(cert.getPublicKey().getEncoded(), downloadedCert.getPublicKey().getEncoded())) {// sustituyo
																													// el
																													// o
																													// los
																													// certificados
					if (doUpdate) {
						try {
							Log4jFacade.log(IssuedCertDownloader.class, "importando certificados del alias " + alias,
									LogType.DEBUG);
							// instruccion para introducir la cadena de
							// certificados en el dispositivo PKCS
							p11.importCertificate(serial, alias, chain);
							Log4jFacade.log(IssuedCertDownloader.class, "certificados importados", LogType.DEBUG);

							// Change is OR-accumulated, so one alias whose old signature differs
							// is enough to report a change.
							change = change || !Arrays.areEqual(cert.getSignature(), downloadedCert.getSignature());
						} catch (NullPointerException e) {
							throw new CertCreatorDownloadException("ERR_EMPTY_CARD_PIN");// si no se introduce
																			// el
																			// pin
																			// de
																			// la
																			// tarjeta
																			// salta
																			// la
																			// excepcion

						}

					} else {
						change = !Arrays.areEqual(cert.getSignature(), downloadedCert.getSignature());
						return new DownloadCertificateResult(change, alias);
					}

				}
			}
			Log4jFacade.log(IssuedCertDownloader.class, "Cambios en la descarga:" + change, LogType.INFO);

			// recorre los certificados
			aliases = p11.getAlias(serial);
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = p11.getCertificate(serial, alias);

				if (Arrays.areEqual(cert.getPublicKey().getEncoded(), downloadedCert.getPublicKey().getEncoded())) {
					Log4jFacade.log(IssuedCertDownloader.class, "comprobando certificado importado", LogType.DEBUG);
					// comprobamos que el certificado instalado es el mismo
					if (Arrays.areEqual(cert.getSignature(), downloadedCert.getSignature())) {
						Log4jFacade.log(IssuedCertDownloader.class, "certificado importado OK", LogType.DEBUG);
						return new DownloadCertificateResult(change, alias);
					} else if (resp != null && resp.getError() != null) {
						System.out.println(resp.getError());
						throw new CertCreatorDownloadException(resp.getError());
					} else {
						throw new CertCreatorDownloadException("ERR_CERT_NOT_FOUND");
					}
				}

			}
		}

		return new DownloadCertificateResult(change, null);

	}

	/**
	 * The change flag comes from the device pass and the alias from the locator lookup, so the
	 * result can hold an empty alias when no alias matched the locator.
	 */
	public DownloadCertificateResult downloadSignCert(ManagerType type, String serial, String localizador,
			boolean doUpdate) {
		X509CertificateChainInAlias certificateChainInAlias = getX509CertificatesChain(type, serial, localizador);
		return new DownloadCertificateResult(
				downloadToPKCSDevice(type, null, certificateChainInAlias.getCertificates(), doUpdate).isChange(),
				certificateChainInAlias.getAlias());
	}
	
	/**
	 * Same as the token overload, but a PFX file opened with the PIN serves as the token.
	 */
	public DownloadCertificateResult downloadSignCert(File pfx, char[] pin, String serial, String localizador,
			boolean doUpdate) {
		ANFCryptoToken pfxm = ANFControl.get().getInstancePFX(pfx, pin);
		X509CertificateChainInAlias certificateChainInAlias = isSignCertEmitted(serial, localizador, pfxm);
		return new DownloadCertificateResult(
				downloadToPKCSDevice(pfxm, null, certificateChainInAlias.getCertificates(), doUpdate).isChange(),
				certificateChainInAlias.getAlias());
	}

	private X509CertificateChainInAlias getX509CertificatesChain(ManagerType type, String serial, String localizator) {
		ANFCryptoToken token = ANFControl.get().getInstance(type);
		return isSignCertEmitted(serial, localizator, token);
	}
	
	/**
	 * True when the CSR-based lookup yields more than one certificate for the matching locator.
	 */
	public boolean isSignCertEmitted(File csr, String localizator) {
		X509Certificate[] chain = isSignCertEmitted(localizator, csr).getCertificates();

		if (chain != null && chain.length > 1) {
			return true;
		} else {
			return false;
		}
	}

	// para firma
	public X509CertificateChainInAlias isSignCertEmitted(String localizator, File csr) {

		X509CertificateChainInAlias certificateChainInAlias = new X509CertificateChainInAlias();

		if (csr != null && csr.exists()) {
			X509Certificate[] certificates = null;
			try {
				PKCS10Request pkcs10 = PKCS10RequestFactory.createOldPKCS10(FileUtils.readFileToByteArray(csr));
				boolean founded = false;
				IssuedCertDownloadClient downloadClient = new IssuedCertDownloadClient();
				certificates = downloadClient.downloadIssuedFromPublicKeyHash(downloadClient.getPublicKeyHash(pkcs10
						.getPublicKey()));

				if (certificates != null) {
					certificateChainInAlias.setCertificates(certificates);
					String certLocator = OIDUtils.getLocalizator(certificates[0]);
					if (certLocator.equalsIgnoreCase(localizator)) {
						founded = true;
					}
				}
				if (!founded) {
					certificateChainInAlias.setAlias("");
					certificateChainInAlias.setCertificates(null);
				}

			} catch (Exception e) {
				Log4jFacade.logException(IssuedCertDownloader.class, e.getMessage(), e);

			}
		}
		return certificateChainInAlias;
	}

	/**
	 * A null serial means the token at index 0. A token with no store name gives an empty result
	 * and a warning. Aliases are tried in order, and the first whose downloaded chain's first
	 * certificate carries the requested locator (ignoring case) stops the loop and becomes the
	 * alias.
	 */
	private X509CertificateChainInAlias isSignCertEmitted(String serial, String localizator, ANFCryptoToken token) {

		X509CertificateChainInAlias certificateChainInAlias = new X509CertificateChainInAlias();
		X509Certificate[] certificates = null;

		if (serial == null) {
			serial = token.getSerialNumberToken(0);
		}

		if (token.getStoreName(serial) != null) {
			try {
				Enumeration<String> aliasList = token.getAlias(serial);
				boolean founded = false;
				while (aliasList.hasMoreElements() && !founded) {
					String alias = aliasList.nextElement();
					certificates = new IssuedCertificateDownloader().recibir(token, serial, alias);
					if (certificates != null) {
						// Set before the locator check, so a non-matching chain stays here until
						// the check after the loop clears it.
						certificateChainInAlias.setCertificates(certificates);
						String certLocator = OIDUtils.getLocalizator(certificates[0]);
						if (certLocator.equalsIgnoreCase(localizator)) {
							System.out.println("Has been downloaded whith alias " + alias);
							founded = true;
							certificateChainInAlias.setAlias(alias);
						}
					}
				}

				if (!founded) {
					certificateChainInAlias.setAlias("");
					certificateChainInAlias.setCertificates(null);
				}

			} catch (Exception e) {
				Log4jFacade.logException(IssuedCertDownloader.class, e.getMessage(), e);

			}
		} else {
			Log4jFacade.log(IssuedCertDownloader.class,
					"no esta conectado el token " + serial + " de " + token.getType(), LogType.WARM);
		}
		return certificateChainInAlias;
	}

	/**
	 * Returns a two-entry map with keys "profile" (the enum name of the policy read from the PFX
	 * certificate) and "locator".
	 */
	public Map<String, String> getCertDataFromPFX(File pfx, String pin) throws Exception {

		X509Certificate cert = DownloaderUtils.getCertFromPFK(pfx, pin);

		ProfilePolicy profile = DownloaderUtils.getProfilePolicyFromCert(cert);
		String profileName = profile.name();
		String locator = OIDUtils.getLocalizator(cert);

		Map<String, String> map = new HashMap<>();
		map.put("profile", profileName);
		map.put("locator", locator);

		return map;

	}

	/**
	 * Chooses one of four paths from the AR flag and the request type (PFX or smart card). It sets
	 * NEEDS_DOWNLOAD, or DOWNLOADED after a PFX download done with a PIN, only when the path
	 * reports true. Any Throwable is logged and gives false.
	 */
	public boolean isCertRenewed(CertRequestData certRequestData) {
		try {
			// certificados de AR
			if (certRequestData.isArCert()) {
				if (certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX) {
					X509CertificateChainInAlias result = isSignCertEmitted(certRequestData.getCertAuthData()
							.getLocator(), certRequestData.getCsr());
					X509Certificate[] newCerts = result.getCertificates();
					boolean change = false;
					if (newCerts != null) {
						// The local chain is kept beside the CSR as "<locator>.p7b".
						File p7b = new File(certRequestData.getCsr().getParentFile(), certRequestData
								.getCertAuthData().getLocator()
								+ ".p7b");
						if (p7b.exists()) {
							X509Certificate[] certs = FileCertUtils.getCertificatesP7B(p7b);
							// Serials of the end certificates are compared as decimal strings; if
							// either chain has no end certificate (-1), change stays false.
							int finalCert = CertUtils.getFinalCert(certs);
							if (finalCert != -1) {
								X509Certificate currentCert = certs[finalCert];
								finalCert = CertUtils.getFinalCert(newCerts);
								if (finalCert != -1) {
									X509Certificate newCert = newCerts[finalCert];
									change = !newCert.getSerialNumber().toString().equals(
											currentCert.getSerialNumber().toString());
								}
							}
						} else {
							// With no local .p7b yet, the new chain is saved and counted as a
							// change.
							change = true;
							FileCertUtils.exportCertsToP7B(p7b, newCerts);
						}
					}
					if (change) {
						certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
					}
					return change;
				} else {
					// doUpdate is false, so the token is only compared and nothing is imported.
					DownloadCertificateResult result = downloadSignCert(ManagerType.valueOf(certRequestData
							.getSmartCardType()), certRequestData.getSerialNumber(), certRequestData
							.getCertAuthData().getLocator(), false);
					if (result.isChange()) {
						certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
					}
					return result.isChange();
				}
			} else {
				if (certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX) {
					// verifico si ya me lo he descargado
					boolean emitted = false;
					// With a PIN the certificate is downloaded into the PFX right away; without
					// one the code only checks that it was issued.
					if (certRequestData.getPin() != null) {
						emitted = downloadEmittedCert(certRequestData.getPfx(), certRequestData.getCsr(),
								certRequestData.getPin() == null ? null : new String(certRequestData.getPin()));
						if (emitted) {
							certRequestData.setCertState(CertState.DOWNLOADED);
						}
						return emitted;
					} else {
						emitted = isCertEmitted(certRequestData.getCsr());
						if (emitted) {
							certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
						}
						return emitted;
					}
				} else {
					DownloadCertificateResult result = downloadEmittedCertPKSC11(ManagerType.valueOf(certRequestData
							.getSmartCardType()), certRequestData.getCsr(), false);
					if (result.isChange()) {
						certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
					}
					return result.isChange();
				}
			}
		} catch (Throwable e) {
			log.catching(e);
			return false;
		}
	}

}
