/*
 * Static helpers for a certificate download client. They read certificates and public keys from
 * PFX keystores or CSR files, fetch issued certificate chains by a SHA-1 hash of a public key, and
 * write a downloaded chain back into a PFX under the alias whose end certificate has the same
 * public key. One flow is: read a public key with getPublicKeyFromPFK or getPublicKeyFromCSR,
 * download a chain with the signing or the SSL/seal method, then pass it to processIssued to
 * import it and detect changes. The renovation methods call a server whose base URL is the
 * server.url build property, using default OAuth parameters.
 */
package anf.jfxclient.api;

import anf.jfxclient.exceptions.CertCreatorDownloadException;
import anf.jfxclient.httpclient.HTTPClientFactoryImpl;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;
import anf.jfxclient.oauth.OauthParamsGenerator;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.generator.pkcs10.PKCS10Reader;
import com.renmetia.cert.issued.download.client.CertIssuedDownloadClient;
import com.renmetia.cert.issued.download.client.request.CertProfileDownloadRequest;
import com.renmetia.cert.issued.download.client.response.CertProfileDownloadResponse;
import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.download.IssuedCertDownloadClient;
import com.renmetia.cryptotoken.oid.OIDUtils;
import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.TKManagerPFX;
import com.renmetia.oauth.client.params.OauthParams;
import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.utils.PKCS10Utils;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Assert;

public class DownloaderUtils {

	private static final Logger log = LogManager.getLogger(DownloaderUtils.class);

	static {
		// Runs once when the class loads, before any helper here opens a PFX or parses
		// certificates. It enables the PFX manager's alias setting and registers the Bouncy Castle
		// provider.
		TKManagerPFX.setUseAlias(true);
		AgregarProveedor.agregarBouncyCastleProvider();
	}

	/**
	 * Returns the lowercase hex SHA-1 of the DER-encoded public key, not of the whole certificate.
	 * A renewed certificate with the same key therefore gives the same 40-character hash.
	 */
	public static String getCertHash(X509Certificate cert) {
		SHA1Digest sha1Digest = new SHA1Digest();

		byte[] pubKey = cert.getPublicKey().getEncoded();
		byte[] digestion = new byte[sha1Digest.getDigestSize()];

		sha1Digest.update(pubKey, 0, pubKey.length);
		sha1Digest.doFinal(digestion, 0);
		System.out.println(new String(Hex.encode(digestion)));
		return new String(Hex.encode(digestion));
	}
	
	/**
	 * Maps the certificate's main policy OID to a ProfilePolicy. If the policy cannot be read,
	 * null is passed to the lookup.
	 */
	public static ProfilePolicy getProfilePolicyFromCert(X509Certificate cert) {
		return PolicyOID.getProfilePolicy(getProfilePolicyID(cert));
	}
	
	/**
	 * Returns null instead of throwing when the policy cannot be read; the IOException is only
	 * logged.
	 */
	public static String getProfilePolicyID(X509Certificate cert) {
		String policyID = null;
		try {
			policyID = OIDUtils.getMainPolicy(cert);
		} catch (IOException e) {
			Log4jFacade.logException(DownloaderUtils.class, e.getMessage(), e);
		}
		return policyID;
	}

	/**
	 * Opens the PFX with the password and returns the certificate of the first alias under the
	 * token's first serial (index 0). Returns null if that serial has no aliases. A null pass
	 * throws NullPointerException at toCharArray.
	 */
	public static X509Certificate getCertFromPFK(File pfx, String pass) {

		ANFCryptoToken pfxMan = ANFControl.get().getInstancePFX(pfx, pass.toCharArray());
		String serial = pfxMan.getSerialNumberToken(0);
		Enumeration<String> aliases = pfxMan.getAlias(serial);
		if (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			X509Certificate cert = pfxMan.getCertificate(serial, alias);
			System.out.println(cert.getSerialNumber());
			return cert;
		}

		return null;
	}

	/**
	 * Returns null when the PFX has no alias; otherwise returns the key of that first alias's
	 * certificate.
	 */
	public static PublicKey getPublicKeyFromPFK(File pfx, String pass) {
		X509Certificate cert = getCertFromPFK(pfx, pass);
		if (cert != null)
			return cert.getPublicKey();
		return null;
	}

	/**
	 * Reads a PKCS#10 request from the file and returns its public key. Try-with-resources closes
	 * the stream. Any failure, such as a missing file or bad encoding, is logged and rethrown
	 * wrapped in CertCreatorDownloadException.
	 */
	public static PublicKey getPublicKeyFromCSR(File csr) {
		try {
			try (FileInputStream istream = new FileInputStream(csr);) {
				PKCS10Request pkcs10Request = PKCS10Reader.readPKCS10(istream);
				return PKCS10Utils.extractPublicKey(pkcs10Request);
			}
		} catch (Exception e) {
			Log4jFacade.logException(DownloaderUtils.class, "Exception occurred", e);
			throw new CertCreatorDownloadException(e);
		}
	}

	public static boolean isSelfSigned(X509Certificate cert) {
		return CertUtils.isSelfSigned(cert);
	}

	/**
	 * Signing-certificate path: the download client computes the key hash itself and fetches the
	 * issued chain by it. Errors propagate to the caller instead of being caught here.
	 */
	public static X509Certificate[] getChainFromSignCertificate(PublicKey publicKey)
			throws CertificateException, IOException, CMSException {

		IssuedCertDownloadClient signDownloadClient = new IssuedCertDownloadClient();

		byte[] hash = signDownloadClient.getPublicKeyHash(publicKey);

		log.info("intentando descargar certificado de firma con key hash {}", Hex.toHexString(hash));

		return signDownloadClient.downloadIssuedFromPublicKeyHash(hash);
	}

	/**
	 * SSL/seal path: hashes the encoded public key with SHA-1 and sends it as lowercase hex in a
	 * profile download request. On failure the error is logged and null is returned, so callers
	 * must check for null.
	 */
	public static X509Certificate[] getChainFromSealSSLCertificate(CertIssuedDownloadClient client, PublicKey publicKey)
			throws NoSuchAlgorithmException, CMSException, CertificateException {
		X509Certificate[] result = null;

		// obtener el hash
		byte[] publicKeyHash = MessageDigest.getInstance("SHA-1").digest(publicKey.getEncoded());
		String publicKeyHashHex = new String(Hex.encode(publicKeyHash));
		log.info("intentando descargar certificado de SSL/Sello con key hash " + publicKeyHashHex);

		String pkcs7 = null;

		// descargar el certificado de SSL o sello

		CertProfileDownloadResponse resp = client
				.downloadIssuedCertificate(new CertProfileDownloadRequest(publicKeyHashHex));
		System.out.println("success:" + resp.isSuccess());
		System.out.println("error:" + resp.getError());
		System.out.println("serial:" + resp.getSerialNumber());
		System.out.println("issued:" + resp.getIssueDate());
		if (resp.isSuccess()) {
			pkcs7 = resp.getPkcs7();
			resp.getIssueDate();

			// convertir a cadena de certificados
			log.debug("Convirtiendo a cadena de certificados");
			// The PKCS#7 field is Base64 text; decoding gives the binary container that CertUtils
			// splits into certificates.
			result = CertUtils.getCertificates(new ByteArrayInputStream(Base64.getDecoder().decode(pkcs7)));
		} else {
			log.error("error descargando SSL/Sello {}", resp.getError());
		}

		return result;
	}

	/**
	 * Imports a downloaded chain into the PFX, in place of the chain of the alias whose end
	 * certificate has the new end certificate's public key. Returns whether any signature differs
	 * from the old chain. A chain that is null or has fewer than two certificates is ignored and
	 * gives false. Throws CertCreatorDownloadException when the PFX has no aliases or no alias
	 * matches.
	 */
	public static boolean processIssued(X509Certificate[] chain, File pfx, String pin) throws Throwable {
		X509Certificate[] oldChain = null;
		boolean foundOldCert = false;
		boolean change = false;
		if (chain != null && chain.length > 1) {
			// //////////////////////////////////////////////////////
			// cargar el antiguo certificado para obtener los datos
			// del mismo
			ANFCryptoToken pfxm = ANFControl.get().getInstancePFX(pfx, pin.toCharArray());
			String serial = pfxm.getSerialNumberToken(0);
			Enumeration<String> aliases = pfxm.getAlias(serial);

			if (aliases != null && aliases.hasMoreElements()) {
				// finalCert first indexes the new end certificate in the downloaded chain; the
				// loop below reuses the variable for each old chain.
				int finalCert = CertUtils.getFinalCert(chain);

				X509Certificate newCert = chain[finalCert];
				String alias = null;

				// buscar el alias del certificado anterior
				do {
					// The loop stops at the first match, so alias and oldChain keep that
					// iteration's values, which later steps rely on. Aliases without a chain are
					// removed from the PFX during the walk.
					alias = aliases.nextElement();
					oldChain = pfxm.getCertificateChain(serial, alias);
					Log4jFacade.log(IssuedCertDownloader.class,
							"comprobando cadena de certificados del alias " + alias + ": "
									+ (oldChain != null ? oldChain.length : "null"),
							LogType.DEBUG);
					if (oldChain != null) {
						// The old chain is sorted so its positions can be compared index by index
						// with the imported chain further down.
						oldChain = CertUtils.sortChain(oldChain);
						finalCert = CertUtils.getFinalCert(oldChain);

						// comprobar que el certificado esta entre los finales
						if (finalCert != -1) {
							// comprobar si este es el certificado correspondiente de la descarga
							// comparando que tengan la misma clave publica
							X509Certificate oldCert = oldChain[finalCert];
							Log4jFacade.log(IssuedCertDownloader.class, "comprobando si certificado actual corresponde con nuevo: "
									+ alias + ": " + oldCert.getSerialNumber() + " - " + newCert.getSerialNumber(), LogType.DEBUG);
							// Matching uses the encoded public key bytes, not serial numbers,
							// because a reissued certificate for the same key has a new serial.
							if (Arrays.areEqual(oldCert.getPublicKey().getEncoded(), newCert.getPublicKey().getEncoded())) {
								foundOldCert = true;
								Log4jFacade.log(IssuedCertDownloader.class, "encontrado antiguo certificado correspondiente: "
										+ oldCert.getSerialNumber(), LogType.DEBUG);
							}
						}
					} else {
						// eliminar este alias del PFX, ya que no tiene cadena
						pfxm.removeCertificate(serial, alias);
					}
				} while (!foundOldCert && aliases.hasMoreElements());

				// Reaching here without a match means every alias was either checked or removed.
				if (!foundOldCert)
					throw new CertCreatorDownloadException("ERR_PFX_OLD_CERT_NOT_FOUND");

				Log4jFacade.log(IssuedCertDownloader.class,
						"alias seleccionado: " + alias + " (es el unico:" + !aliases.hasMoreElements() + ")",
						LogType.DEBUG);
				Log4jFacade.log(IssuedCertDownloader.class,
						"certificados en el pfx: " + (oldChain != null ? oldChain.length : "null"),
						LogType.DEBUG);

				PrivateKey privateKey = pfxm.getPrivateKey(serial, alias);
				Log4jFacade.log(IssuedCertDownloader.class, "Comprobando llave privada: " + privateKey, LogType.DEBUG);

				// /////////////////////////////////////////////////////////////
				//
				// crear cadena desde el alias seleccionado anteriormente

				Log4jFacade.log(IssuedCertDownloader.class, "Importando certificados al pfx", LogType.DEBUG);
				// importar la nueva cadena
				for (X509Certificate cert : chain) {
					Log4jFacade.log(IssuedCertDownloader.class,
							"certificado: " + cert.getSerialNumber() + " = " + cert.getSubjectX500Principal(),
							LogType.DEBUG);
				}
				// Writes the downloaded chain under the same serial and matched alias that held
				// the old chain.
				pfxm.importCertificate(serial, alias, chain);

				// comprobar la cadena recien importada con el metodo getCertificateChain
				Log4jFacade.log(IssuedCertDownloader.class, "comprobando cadena importada", LogType.DEBUG);
				// Reads the chain back. If the alias no longer yields one, it tries the first
				// alias now listed for the serial.
				X509Certificate[] newChain = pfxm.getCertificateChain(serial, alias);
				if (newChain == null) {
					Log4jFacade.log(IssuedCertDownloader.class, "cadena null alias " + alias, LogType.DEBUG);
					aliases = pfxm.getAlias(serial);
					if (aliases != null && aliases.hasMoreElements()) {
						alias = aliases.nextElement();
						Log4jFacade.log(IssuedCertDownloader.class, "cargando de nuevo con alias " + alias,
								LogType.DEBUG);
						newChain = pfxm.getCertificateChain(serial, alias);
					}
				}
				// Each imported certificate's serial must equal the one at the same index of the
				// downloaded chain. A mismatch throws an AssertionError, which the Throwable
				// clause lets through.
				for (int i = 0; i < newChain.length; i++) {
					Assert.assertEquals(newChain[i].getSerialNumber().toString(), chain[i].getSerialNumber().toString());
				}
				Log4jFacade.log(IssuedCertDownloader.class, "cadena importada comprobada OK", LogType.DEBUG);

				// comprobar si realmente ha habido cambios en la descarga
				if (chain.length == newChain.length) {
					int i = 0;
					while (!change && i < newChain.length) {
						change = !Arrays.areEqual(newChain[i].getSignature(), oldChain[i].getSignature());
						i++;
					}
				}

				Log4jFacade.log(IssuedCertDownloader.class, "Cambios en la descarga:" + change, LogType.INFO);
			} else {
				throw new CertCreatorDownloadException("ERR_NO_ALIASES_PFX");
			}
		}
		return change;
	}

	/**
	 * Groups the three profile types treated as seal-like: SSL, qualified seal and Sede.
	 */
	public static boolean isSealCertificate(ProfilePolicy profilePolicy) {
		return (ProfilePolicy.isSSL(profilePolicy) || ProfilePolicy.isQSeal(profilePolicy) || ProfilePolicy.isSede(profilePolicy));
	}

	/**
	 * POSTs {"request":{"localizator":locator}} to server.url + /renovation/link. Returns
	 * response.link when response.success is "true" in any case. Any error, including a missing
	 * field, is logged and yields an empty string. The check runs before trim, so a locator of
	 * only spaces is sent as an empty string.
	 */
	public static String getRenovationLink(String locator) {
		String renovationLink = "";
		if (locator != null && !locator.equalsIgnoreCase("")) {
			locator = locator.trim();
			try {
				OauthParams oauthParams = OauthParamsGenerator.generateDefaultOauthParams();
				String serverURL = CompilationDataUtil.getProperty("server.url") + "/renovation/link";
				JsonObject locatorJsonObject = new JsonObject().put("localizator", locator);
				JsonObject requestJson = new JsonObject().put("request", locatorJsonObject);
				JsonObject responseBody = HTTPClientFactoryImpl.getHttpClientFactory().makeHTTPPost(serverURL,
						oauthParams, requestJson);
				JsonObject response = responseBody.getJsonObject("response");

				if (response.getString("success").equalsIgnoreCase("true")) {
					renovationLink = response.getString("link");
				}
			} catch (Exception e) {
				Log4jFacade.logException(DownloaderUtils.class, "error renovation link", e);
			}
			return renovationLink;
		} else {
			return "";
		}

	}

	/**
	 * GETs /renovation/status with the trimmed locator URL-encoded as UTF-8 in the query. Reads
	 * the result from "resultado", falling back to "response". Reports true only when the last
	 * entry of its renovations array has successfullConfirm "true"; earlier entries are ignored.
	 * Errors are logged and give false.
	 */
	public static boolean hasBeenRenovated(String locator) {
		boolean renovated = false;
		if (locator != null && !locator.equalsIgnoreCase("")) {
			locator = locator.trim();
			try {
				OauthParams oauthParams = OauthParamsGenerator.generateDefaultOauthParams();
				String serverURL = CompilationDataUtil.getProperty("server.url") + "/renovation/status"
						+ "?localizator=" + URLEncoder.encode(locator, "UTF-8");
				JsonObject responseBody = HTTPClientFactoryImpl.getHttpClientFactory().makeHTTPGet(serverURL,
						oauthParams);
				JsonObject result = responseBody.getJsonObject("resultado");
				if (result == null)
					result = responseBody.getJsonObject("response");
				if (result.getString("success").equalsIgnoreCase("true")) {
					JsonArray renovations = result.getJsonArray("renovations");
					if (!renovations.isEmpty()) {
						// Example: with three renovations, size() - 1 = 2 selects the last entry.
						JsonObject lastRenovation = (JsonObject) renovations.getValue(renovations.size() - 1);
						if (lastRenovation.getString("successfullConfirm").equalsIgnoreCase("true"))
							renovated = true;
					}
				}
			} catch (Exception e) {
				Log4jFacade.logException(DownloaderUtils.class, "error asking for renovation", e);
			}
			return renovated;
		} else {
			return false;
		}

	}

	/**
	 * POSTs the same body as getRenovationLink to /renovation/validate. success "true" means a
	 * renovation is required. success "false" becomes a CertCreatorDownloadException carrying the
	 * cleaned server error. Other failures are logged and return false.
	 */
	public static boolean renovationRequired(String locator) {
		boolean renovationRequired = false;
		if (locator != null && !locator.equalsIgnoreCase("")) {
			locator = locator.trim();
			try {
				OauthParams oauthParams = OauthParamsGenerator.generateDefaultOauthParams();
				String serverURL = CompilationDataUtil.getProperty("server.url") + "/renovation/validate";
				JsonObject locatorJsonObject = new JsonObject().put("localizator", locator);
				JsonObject requestJson = new JsonObject().put("request", locatorJsonObject);
				JsonObject responseBody = HTTPClientFactoryImpl.getHttpClientFactory().makeHTTPPost(serverURL,
						oauthParams, requestJson);
				JsonObject response = responseBody.getJsonObject("response");
				if (response.getString("success").equalsIgnoreCase("true")) {
					renovationRequired = true;
				} else if (response.getString("success").equalsIgnoreCase("false")) {
					String errorMsg = response.getString("error");
					// replaceAll treats locator as a regex pattern. Example: error "ABC123:
					// NOT_FOUND" with locator ABC123 becomes ": NOT_FOUND", then " NOT_FOUND",
					// then "NOT_FOUND".
					errorMsg = errorMsg.replaceAll(locator, "");
					errorMsg = errorMsg.replaceAll(":", "");
					errorMsg = errorMsg.replaceAll(" ", "");
					throw new CertCreatorDownloadException(errorMsg);
				}
			} catch (CertCreatorDownloadException e) {
				throw e;
			} catch (Exception e) {
				Log4jFacade.logException(DownloaderUtils.class, "error renovationRequired", e);
			}
			return renovationRequired;
		} else {
			return false;
		}

	}
}
