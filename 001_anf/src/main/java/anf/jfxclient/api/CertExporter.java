package anf.jfxclient.api;

import anf.jfxclient.exceptions.CertCreatorExportException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.models.CertState;

import com.renmetia.cert.request.download.client.CertDownloadRequestClient;
import com.renmetia.cert.request.download.client.impl.DefaultCertDownloadRequestClient;
import com.renmetia.cert.request.download.client.response.CertRequestPKCS10Response;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.filecert.FileCertUtils;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.utils.PKCS10Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exporta el certificado al formato indicado. Requiere de un directorio
 * donde se exportarán todos los ficheros.
 *
 */
public class CertExporter {

	private static final Logger log = LogManager.getLogger(CertExporter.class);

	private IssuedCertDownloader requestDownloader = new IssuedCertDownloader();

	// directorio donde se exportarán todos los ficheros
	private File exportLocation;

	// fichero pfx que se usó para decirle qué certificado exportar
	private File pfxFile;
	
	// perfil del certificado
	private String certProfile;
	
	/**
	 * Sets only the directory, so pfxFile and certProfile stay null. File names then begin with
	 * "null-", and the PFX-only ZIP and PFX branches are skipped.
	 */
	public CertExporter(File exportLocation) {
		this.exportLocation = exportLocation;
	}

	/**
	 * pfxFile decides later whether the key, PEM, CA root and copied PFX files are produced.
	 */
	public CertExporter(File exportLocation, CertRequestData certificateData) {
		this(exportLocation);

		this.pfxFile = certificateData.getPfx();
		this.certProfile = certificateData.getCertRequestProfile();
	}

	/**
	 *
	 * @param certificateData Los datos de un certificado descargados por el usuario
	 * @param pin de la tarjeta para abrir el certifiado/s de la misma
	 * @param format formato al que se exporta
	 * @return si el certificado pudo/s ser exportado/s correctamente
	 */
	public boolean exportCertTo(CertRequestData certificateData, String pin, String format) throws Throwable {

		// PFX requests open the token from the file with the pin. Any other request needs
		// getSmartCardType to name a ManagerType constant, or valueOf throws
		// IllegalArgumentException.
		if( certificateData.getRequestType() == CertRequestDataTypeEnum.PFX ) {

			// The token is opened before any download below.
			ANFCryptoToken manager = ANFControl.get().getInstancePFX(certificateData.getPfx(), pin.toCharArray());

			// Certificates not yet activated are downloaded first. AR requests fetch the signing
			// certificate by serial and locator; the rest fetch the issued certificate for the
			// CSR.
			if( certificateData.getCertState() != CertState.ACTIVATED) {

				// si es una solicitud de Autoridad de Registro
				if( certificateData.isArCert() ) {

					// descargar el certificado que se instalará
					requestDownloader.downloadSignCert(certificateData.getPfx(),
							pin.toCharArray(),
							certificateData.getSerialNumber(),
							certificateData.getCertAuthData().getLocator(), true);
				}
				
				else {
					// descargar el certificado emitido
					requestDownloader.downloadEmittedCert(certificateData.getPfx(),
							certificateData.getCsr(),
							pin);
				}
			}

			// The alias passed here is replaced by the alias search in the private overload.
			return exportCertTo(manager, certificateData.getAlias(), format);
		}

		// según el tipo de tarjeta
		// crear el objeto ANFCryptoToken que representa el 
		// certificado indicado
		ANFCryptoToken manager = ANFControl.get().getInstance(ManagerType.valueOf(certificateData.getSmartCardType()));

		return exportCertTo(manager, certificateData.getAlias(), format);
	}

	/**
	 * Exporta el certificado asociado a ese manager al formato indicado
	 *
	 * @param manager El gestor de la tarjeta donde está el certificado
	 * @param alias Alias donde está el certificado (se sobreescribe)
	 * @param format Formato al que será exportado
	 * @return Si se pudo exportar el certificado correctamente
	 */
	private boolean exportCertTo(ANFCryptoToken manager, String alias, String format) {

		// serial de la tarjeta
		String serial = manager.getSerialNumberToken(0);

		// Only token slot 0 is read. A null serial stops the export before any file is written.
		if (serial == null)
			throw new CertCreatorExportException("ERR_SMARTCARD_NOT_FOUND");

		// cadena de certificados y certificado de usuario de la tarjeta
		X509Certificate[] chain = null;
		// The loop stops at the first alias whose chain has a final certificate. alias and chain
		// keep the values of that alias, or of the last one tried.
		X509Certificate userCert = null;

		// obtener todos los alias
		Enumeration<String> aliases = manager.getAlias(serial);

		// recorrer los alias hasta encontrar el certificado de usuario
		while ( (chain == null || userCert == null) && aliases.hasMoreElements()) {

			// puntero al alias actual
			alias = aliases.nextElement();

			// intentar obtener la cadena de certificados de la tarjeta
			chain = manager.getCertificateChain(serial, alias);

			// si existe la cadena de certificados
			if (chain != null) {

				// obtener solamente el certificado de usuario
				int finalCert = CertUtils.getFinalCert(chain);

				// si no se pudo buscar el certificado final 
				// es que no se encontró el certificado que se descargó
				if (finalCert != -1) {
					userCert = chain[finalCert];
				}

			} // cert chain found
		} // while

		// Reached when no alias yields a chain with a final certificate, including a token with no
		// aliases.
		if (userCert == null) {
			throw new CertCreatorExportException("ERR_NOT_USER_CERTIFICATE");
		}

		// exportar en el formato indicado
		try {

			// A null format throws NullPointerException here, which the catch below turns into
			// CertCreatorExportException.
			switch (format) {
			case "ZIP":
				exportCertToZIP(manager, serial, alias, userCert, chain);
				break;

			case "PEM":
				// The key is written first, so a failure to read it stops before the certificate
				// files.
				exportCertToPEMKey(manager, serial, alias, userCert);
				exportCertToPEM(userCert);
				exportCertToCA_ROOT_CRT(chain, userCert);
				break;

			case "CER_DER":
				exportCertToDER(userCert);
				break;

			case "PFX":
				exportCertToPFX(manager, serial, alias, chain, userCert, pfxFile);
				break;

			case "CRT":
				exportCertToCRT(userCert);
				break;

			case "CER_BASE64":
				exportCertToCER(chain, userCert);
				break;

			case "P7B":
				exportCertToP7B(chain);
				break;

			case "CA_CRT":
				exportCertToCA_CRT(chain, userCert);
				break;

			// An unknown format writes nothing but still returns true.
			default:
				// no se reconoce el formato
				break;
			}

			// se cree que se exportó correctamente
			return true;

		} catch (Exception e) {

			log.error("error exportando", e);

			// Every failure reaches the caller as CertCreatorExportException carrying only the
			// message.
			throw new CertCreatorExportException(e.getMessage());
		}
	}

	/**
	 * Writes each format to exportLocation, copies it into one ZIP and deletes the loose file, so
	 * only the ZIP remains.
	 */
	private void exportCertToZIP(ANFCryptoToken manager, String serial, String onlyFirstAlias,
			X509Certificate userCert, X509Certificate[] chain) throws IOException {

		List<File> files = new LinkedList<>();

		files.add( exportCertToCRT(userCert) );
		files.add( exportCertToP7B(chain) );
		files.add( exportCertToDER(userCert) );

		files.add( exportCertToCER(chain, userCert) );
		files.add( exportCertToCA_CRT(chain, userCert) );

		// si manager fue obtenido desde un pfx
		if( pfxFile != null && pfxFile.exists() ) {
			files.add( exportCertToPEMKey(manager, serial, onlyFirstAlias, userCert) );
			files.add( exportCertToPEM(userCert) );
			files.addAll( exportCertToCA_ROOT_CRT(chain, userCert) );
			files.add( exportCertToPFX(manager, serial, onlyFirstAlias, chain, userCert, pfxFile) );
		}

		// fichero donde se exportará el zip
		File zipFile = new File(exportLocation, certProfile + "-" + userCert.getSerialNumber() + ".zip");

		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));

		for(File file : files) {

			// Null entries come from CA_CRT or PFX copy failures and are left out of the archive.
			if( file != null ) {
				// Entries use the bare file name. The prefixes and suffixes keep every name in
				// this list distinct, so putNextEntry never sees a duplicate.
				ZipEntry entry  = new ZipEntry( file.getName() );
				out.putNextEntry(entry);
				byte[] bytes = Files.readAllBytes(file.toPath());
				out.write(bytes, 0, bytes.length);
				out.closeEntry();

				file.delete();
			}
		}

		out.close();
	}

	/**
	 * Exportar un certificado al formato CRT
	 */
	private File exportCertToCRT(X509Certificate userCert) throws IOException {
		// crear el objeto File donde se exportará el certificado
		File file = new File(exportLocation, certProfile + "-" + userCert.getSerialNumber() + ".crt");
		// Same PEM content as the .cer and .pem exports; only the extension differs.
		FileCertUtils.exportCertToPEM(userCert, file);
		return file;
	}

	/**
	 * Exportar la clave privada del certificado al formato PEM
	 */
	private File exportCertToPEMKey(ANFCryptoToken manager, String serial, String onlyFirstAlias,
			X509Certificate userCert) throws IOException {
		// obtener la clave privada de la tarjeta
		PrivateKey privateKey = manager.getPrivateKey(serial, onlyFirstAlias);

		// crear el objeto File donde se exportará el certificado
		File file = new File(exportLocation, certProfile + "-" + userCert.getSerialNumber() + "-key.pem");
		FileCertUtils.exportPrivateKeyToPEM(privateKey, file);
		return file;
	}

	/**
	 * Exportar un certificado al formato PEM
	 */
	private File exportCertToPEM(X509Certificate userCert) throws IOException {
		// crear el objeto File donde se exportará el certificado
		File file = new File(exportLocation, certProfile + "-" + userCert.getSerialNumber() + ".pem");
		FileCertUtils.exportCertToPEM(userCert, file);
		return file;
	}

	/**
	 * Exportar el certificado emisor y el raíz de la cadena en un único fichero PEM
	 *
	 * @return el fichero, o null si no se encuentran ambos certificados
	 */
	private File exportCertToCA_CRT(X509Certificate[] chain, X509Certificate userCert) throws IOException {

		// The root is found by getRootCert here, not as the issuer's issuer as in
		// exportCertToCA_ROOT_CRT.
		X509Certificate issuerCertificate = CertUtils.getIssuerCertificate(chain, userCert);

		// index of chain root certificate
		int rootCert = CertUtils.getRootCert(chain);

		// Both the root index and the issuer must be found, otherwise null is returned and no file
		// is written.
		if (rootCert != -1) {
			X509Certificate rootCertificate = chain[rootCert];

			if (issuerCertificate != null) {
				// crear el objeto File donde se exportará el certificado
				File file = new File(exportLocation, "issuer-chain-" + certProfile + "-" + userCert.getSerialNumber()
						+ ".crt");
				FileCertUtils.exportCertsToPEM(file, new X509Certificate[] { issuerCertificate, rootCertificate });
				return file;
			}
		}

		return null;
	}

	/**
	 * Exportar un certificado al formato CER (PEM)
	 */
	private File exportCertToCER(X509Certificate[] chain, X509Certificate userCert) throws IOException {
		// crear el objeto File donde se exportará el certificado
		File file = new File(exportLocation, certProfile + "-" + userCert.getSerialNumber() + ".cer");
		FileCertUtils.exportCertToPEM(userCert, file);
		return file;
	}

	/**
	 * Exportar la cadena de certificados al formato CA_ROOT_CRT
	 */
	private List<File> exportCertToCA_ROOT_CRT(X509Certificate[] chain, X509Certificate userCert) throws IOException {

		List<File> files = new LinkedList<>();

		// A chain holding only the final certificate produces an empty list.
		if (chain.length > 1) {
			// the certificate chain has not only the final certificate

			X509Certificate issuerCertificate = CertUtils.getIssuerCertificate(chain, userCert);

			if (issuerCertificate != null) {
				// crear el objeto File donde se exportará el certificado emisor
				File issuerChainFile = new File(exportLocation, "ca-issuer-" + certProfile + "-"
						+ issuerCertificate.getSerialNumber() + ".crt");
				FileCertUtils.exportCertToPEM(issuerCertificate, issuerChainFile);

				files.add(issuerChainFile);

				// get the Root certificate
				X509Certificate rootCertificate = CertUtils.getIssuerCertificate(chain, issuerCertificate);

				if (rootCertificate != null) {
					// crear el objeto File donde se exportará el certificado Root CA Root
					File caRootFile = new File(exportLocation, "ca-root-" + certProfile + "-" + userCert.getSerialNumber()
					+ ".crt");
					FileCertUtils.exportCertToPEM(rootCertificate, caRootFile);

					files.add(caRootFile);
				}

				else {
					log.warn("certificado raiz no encontrado en la cadena {}. cert: {} issuer: {}",
							chain.length, 
							userCert.getSubjectX500Principal(), 
							issuerCertificate.getSubjectX500Principal());
				}
			}

			else {
				log.warn("issuer del certificado no encontrado en la cadena {}. cert: {}", 
						chain.length, userCert.getSubjectX500Principal());
			}
		}

		else {
			log.warn("cadena de tamano 1");
		}

		return files;
	}

	/**
	 * The locator becomes the file name. One that resolves outside exportLocation, such as "../x",
	 * is rejected before any download.
	 */
	public File exportCertToCSR(String locator) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException { 		
		File file = new File(exportLocation, locator + ".csr");
		// With no export directory, the check runs against the working directory that new File("")
		// resolves to.
		if (!isInsideDirectory(exportLocation != null ? exportLocation : new File(""), file)) {
			throw new IOException("Invalid locator: " + locator);
		}
		CertDownloadRequestClient client = new DefaultCertDownloadRequestClient(Configurator.getClientConfig());		
		CertRequestPKCS10Response resp = client.downloadCertRequestPKCS10(locator);		
		// The file is written only when the download succeeds and the CSR signature verifies.
		// Otherwise the returned File may not exist.
		if(resp.isSuccess()){
			String pkcs10 = resp.getPkcs10();			
			PKCS10Request p10 = PKCS10Utils.loadPKCS10( pkcs10 );			
			if (p10.verifySignature()) {
				System.out.println("CSR signature is valid");
				Files.writeString(file.toPath(), pkcs10);
			}
		}		
		return file;
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The added separator keeps "/exp" from matching
	 * "/exports/x". The base directory itself does not count as inside.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	private File exportCertToPFX(ANFCryptoToken manager, String serial, String onlyFirstAlias, X509Certificate[] chain,
			X509Certificate userCert, File pfx) throws IOException {

		// si manager fue obtenido desde un pfx
		if( pfxFile != null && pfxFile.exists() ) {
			return exportCertToPFX(userCert, pfx);
		}

		return exportCertToPFX(manager, serial, onlyFirstAlias, chain);
	}

	/**
	 * Copia el pfx original al directorio de exportación
	 */
	private File exportCertToPFX(X509Certificate userCert, File pfx) throws IOException {

		File newFile = new File(exportLocation, certProfile + "-" + userCert.getSerialNumber() + ".pfx");

		// A missing PFX throws ERR_PFX_NOT_FOUND, but read or write errors return null after
		// logging.
		if (pfxFile != null && pfxFile.exists()) {

			InputStream is = null;
			OutputStream os = null;

			try {

				is = new FileInputStream(pfx);
				os = new FileOutputStream(newFile);

				byte[] buffer = new byte[1024];
				int length;

				// read returns -1 at end of file, which ends the copy.
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}

				return newFile;

			} catch (FileNotFoundException e) {

				Log4jFacade.logException(CertExporter.class, e.getMessage(), e);
				return null;

			} catch (IOException e) {
				Log4jFacade.logException(CertExporter.class, e.getMessage(), e);
				return null;

			} finally {

				// Both streams are closed on every path, including the null returns.
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
		}

		throw new CertCreatorExportException("ERR_PFX_NOT_FOUND");
	}

	/**
	 * Genera un pfx con la clave privada de la tarjeta y la cadena
	 */
	private File exportCertToPFX(ANFCryptoToken manager, String serial, String onlyFirstAlias, X509Certificate[] chain)
			throws IOException {

		// obtener la clave privada de la tarjeta
		PrivateKey privateKey = manager.getPrivateKey(serial, onlyFirstAlias);

		// crear el objeto File donde se exportará el certificado
		File file = new File(exportLocation, certProfile + "-" + chain[0].getSerialNumber() + ".pfx");
		FileCertUtils.exportCertToPFX(file, privateKey, chain);

		return file;
	}

	/**
	 * Exportar un certificado al formato CER_DER
	 */
	private File exportCertToDER(X509Certificate userCert) throws IOException {

		// crear el objeto File donde se exportará el certificado
		File file = new File(exportLocation, certProfile + "-" + userCert.getSerialNumber() + "-der.cer");

		try {
			FileCertUtils.exportCertToDER(file, userCert);
		} catch (CertificateEncodingException e) {
			// The checked encoding error is rethrown as CertCreatorExportException.
			throw new CertCreatorExportException(e);
		}

		return file;
	}

	/**
	 * Exportar los certificados de la cadena al formato P7B
	 */
	private File exportCertToP7B(X509Certificate[] chain) throws IOException {

		// crear el objeto File donde se exportará el certificado
		File file = new File(exportLocation, certProfile + "-" + chain[0].getSerialNumber() + ".p7b");

		try {
			FileCertUtils.exportCertsToP7B(file, chain);
		} catch (Exception e) {
			throw new CertCreatorExportException(e);
		}

		return file;
	}
}
