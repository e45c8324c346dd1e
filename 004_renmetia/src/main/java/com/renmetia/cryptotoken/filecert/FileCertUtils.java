package com.renmetia.cryptotoken.filecert;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.utils.DatosPersonales;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.SignerInformationVerifierProvider;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Clase para el manejo de los Certificados basados en ficheros
 */
public class FileCertUtils {

	/** Logger */
	private static final Logger log = Logger.getLogger(FileCertUtils.class);
	
	static {
		// Registers Bouncy Castle once at class load. Several methods ask for it by the name "BC",
		// and BKS keystores come from it.
		AgregarProveedor.agregarBouncyCastleProvider();
	}
	
	/**
	 * Exporta la clave privada y el certificado para la clave privada a un archivo pem
	 * @param chain Certificado con la publica
	 * @param pkey Clave Privada
	 * @param outFile Archivo Salida 
	 * @throws IOException Error al Crear
	 */
	public static void exportToPEM(X509Certificate[] chain, PrivateKey pkey, File outFile) throws IOException {
		try (FileWriter file = new FileWriter(outFile); JcaPEMWriter pemWriter = new JcaPEMWriter(file);) {
			// The key is written before the chain, and the chain keeps its array order.
			pemWriter.writeObject(pkey);
			for (int i = 0; i < chain.length; i++)
				pemWriter.writeObject(chain[i]);
		}
	}

	/**
	 * Writes each alias's key followed by its chain and returns how many aliases were written. An
	 * alias whose key or chain cannot be read is logged and skipped. -1 means the aliases could
	 * not be listed, and by then the output file has already been created.
	 */
	public static int exportKeyStoreToPEM(KeyStore store, char[] pass, File outFile) throws IOException {
		try {
			try (FileWriter file = new FileWriter(outFile); JcaPEMWriter pemWriter = new JcaPEMWriter(file);) {
				int c = 0;
				for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
					String alias = aliases.nextElement();
					try {
						Certificate[] chain = store.getCertificateChain(alias);
						X509Certificate[] x509 = CertUtils.toX509(chain);
						Key key = store.getKey(alias, pass);
						pemWriter.writeObject(key);
						for (int i = 0; i < x509.length; i++)
							pemWriter.writeObject(x509[i]);
						c++;
					} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
						log.error(e);
					}
				}
				return c;
			}
		} catch (KeyStoreException e) {
			log.error(e);
			return -1;
		}
	}

	/**
	 * Exporta del formato PKCS7 a formato PEM
	 * @param p7b origen
	 * @param outFile destino
	 * @throws IOException Error al Crear
	 * @throws CMSException Error de Acceso
	 * @throws CertificateException Error de Certificado
	 */
	public static void exportP7BToPEM(File p7b, File outFile) throws IOException, CertificateException, CMSException {
		try (FileWriter file = new FileWriter(outFile); JcaPEMWriter pemWriter = new JcaPEMWriter(file);) {
			X509Certificate[] chain = getCertificatesP7B(p7b);
			for (int i = 0; i < chain.length; i++)
				pemWriter.writeObject(chain[i]);
		}

	}

	/**
	 * Exporta del formato PEM a formato PKCS7
	 * @param pem origen
	 * @param p7b destino
	 * @throws CertificateEncodingException Error
	 * @throws IOException Error al crear
	 * @throws CMSException Error de Acceso
	 */
	public static void exportPEMToP7B(File pem, File p7b) throws CertificateEncodingException, IOException, CMSException {
		X509Certificate[] chain = getCertificatesPEM(pem);
		exportCertsToP7B(p7b, chain);
	}

	/**
	 * Exporta una cadena de certificados a archivo PEM.
	 *
	 * @param chain cadena de certificados.
	 * @param outFile destino.
	 * @throws IOException Error al Crear.
	 */
	public static void exportCertChainToPEM(X509Certificate[] chain, File outFile) throws IOException {
		try (FileWriter file = new FileWriter(outFile); JcaPEMWriter pemWriter = new JcaPEMWriter(file)) {
			for (int i = 0; i < chain.length; i++)
				pemWriter.writeObject(chain[i]);
		}
	}

	/**
	 * Exporta un Certificado a un archivo PEM
	 *
	 * @param cert Certificado
	 * @param outFile Archivo Salida
	 * @throws IOException Error al Crear
	 */
	public static void exportCertToPEM(X509Certificate cert, File outFile) throws IOException {
		try (FileWriter file = new FileWriter(outFile); JcaPEMWriter pemWriter = new JcaPEMWriter(file);) {
			pemWriter.writeObject(cert);
		}

	}

	/**
	 * Exporta los certificados a un archivo PEM
	 * @param outFile Archivo de salida
	 * @param certs Cadena de certificados
	 * @throws IOException Error al crear
	 */
	public static void exportCertsToPEM(File outFile, X509Certificate... certs) throws IOException {
		// Null or empty certs leaves outFile untouched.
		if (certs != null && certs.length > 0)
			try (FileOutputStream out = new FileOutputStream(outFile);
				JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(new OutputStreamWriter(out));) {
				for (X509Certificate cert : certs) {
					jcaPEMWriter.writeObject(cert);
				}
			}
	}

	/**
	 * Exporta un Certificado a un archivo de Codificación DER
	 * @param outFile Archivo de Destino
	 * @param cert Certificado
	 * @throws IOException Error al crear
	 * @throws CertificateEncodingException Error en el contenido del certificado
	 */
	public static void exportCertToDER(File outFile, X509Certificate cert) throws IOException, CertificateEncodingException {
		FileOutputStream out = new FileOutputStream(outFile);
		// Writes the raw DER bytes with no PEM armour.
		IOUtils.write(cert.getEncoded(), out);
		out.close();
	}

	/**
	 * Genera un p7b con una lista de certificados sin escribirlo
	 * @param certs Certificados
	 * @throws IOException Error de escritura
	 * @throws CertificateEncodingException Error de Codificación del Certificado
	 * @throws CMSException Error al generar el p7b
	 * @return p7b generado o null si no hay certificados
	 */
	public static CMSSignedData exportCertsToP7B(X509Certificate... certs) throws IOException, CertificateEncodingException, CMSException {
		return exportCertsToP7B((OutputStream) null, certs);
	}

	/**
	 * Exporta una lista de certificados a archivo p7b
	 * @param outFile Archivo de Salida
	 * @param certs Certificados
	 * @throws IOException Error al Crear el Archivo
	 * @throws CertificateEncodingException Error de Codificación del Certificado
	 * @throws CMSException Error al generar el p7b
	 * @return p7b generado o null si no hay certificados
	 */
	public static CMSSignedData exportCertsToP7B(File outFile, X509Certificate... certs) throws IOException, CertificateEncodingException, CMSException {
		// The file is created even when certs is null, and it is closed whether or not generation
		// succeeds.
		try (FileOutputStream fout = new FileOutputStream(outFile);) {
			return exportCertsToP7B(fout, certs);
		}
	}

	/**
	 * Exporta una lista de certificados a p7b
	 * @param output Flujo de salida, puede ser null
	 * @param certs Certificados
	 * @throws IOException Error de escritura
	 * @throws CertificateEncodingException Error de Codificación del Certificado
	 * @throws CMSException Error al generar el p7b
	 * @return p7b generado o null si no hay certificados
	 */
	public static CMSSignedData exportCertsToP7B(OutputStream output, X509Certificate... certs) throws IOException, CertificateEncodingException, CMSException {
		// Builds a certs-only SignedData with empty content and no signers. Null certs gives null,
		// but an empty array still gives a p7b with no certificates.
		CMSSignedDataGenerator cmsg = new CMSSignedDataGenerator();
		if (certs != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < certs.length; i++) {
				cmsg.addCertificate(new X509CertificateHolder(certs[i].getEncoded()));
				out.write(certs[i].getEncoded());
			}
			CMSTypedData msgFile = new CMSProcessableByteArray(new byte[0]);
			CMSSignedData sigData = cmsg.generate(msgFile, false);
			// A null output skips writing. The stream is not closed here and stays with the
			// caller.
			if (output != null)
				IOUtils.write(sigData.getEncoded(), output);
			return sigData;
		}
		return null;
	}

	/**
	 * Exporta y Firma una lista de certificados en un archivo p7b
	 * @param signedContent Contenido a firmar
	 * @param outFile Archivo de Salida
	 * @param prov Proveedor
	 * @param pkey Clave Privada
	 * @param certs Certificados
	 * @throws IOException Error al Crear el Archivo
	 * @throws CertificateEncodingException Error de Codificación del Certificado
	 * @throws CMSException Error de acceso
	 * @throws OperatorCreationException Error al Crear el Operador
	 */

	public static CMSSignedData exportCertsToP7BSigned(InputStream signedContent, File outFile, Provider prov, PrivateKey pkey, X509Certificate... certs)
		throws IOException, CertificateEncodingException, CMSException, OperatorCreationException {
		CMSSignedDataGenerator cmsg = new CMSSignedDataGenerator();
		// Null or empty certs writes nothing and returns null.
		if (certs != null && certs.length > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < certs.length; i++) {
				cmsg.addCertificate(new X509CertificateHolder(certs[i].getEncoded()));
				out.write(certs[i].getEncoded());
			}
			JcaSignerInfoGeneratorBuilder generador = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
			// The signature is SHA256withRSA computed through prov, while digests come from Bouncy
			// Castle. certs[0] is named as the signer, so it must belong to pkey.
			ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(prov).build(pkey);
			SignerInfoGenerator sigInfogenerator = generador.build(sha256Signer, certs[0]);
			cmsg.addSignerInfoGenerator(sigInfogenerator);
			// The whole content is read into memory, and signedContent is not closed here.
			CMSTypedData msgFile = new CMSProcessableByteArray(IOUtils.toByteArray(signedContent));
			// false leaves the content out, so the file holds only the signature and the
			// certificates.
			CMSSignedData sigData = cmsg.generate(msgFile, false);
			FileOutputStream fout = new FileOutputStream(outFile);
			IOUtils.write(sigData.getEncoded(), fout);
			fout.close();
			return sigData;
		}

		return null;
	}

	/**
	 * Verifica la Integridad de una lista de certificados en un p7b
	 * @param certificate Certificado para Verificar
	 * @param provider Proveedor de seguridad
	 * @param p7b Lista de Certificados
	 * @return verdadero si es integra falso en caso contrario
	 * @throws CMSException Error de Acceso
	 * @throws IOException Error al leer el Archivo
	 */
	public static boolean verifyP7B(final X509Certificate certificate, Provider provider, File p7b) throws CMSException, IOException {
		FileInputStream fin = new FileInputStream(p7b);
		CMSSignedData cms = new CMSSignedData(IOUtils.toByteArray(fin));
		fin.close();
		return verifyIntegrity(certificate, provider, cms);
	}

	/**
	 * Verifica la Integridad de los certificados inmersos en cms
	 * @param certificate Archivo con información de contenido firmado
	 * @param provider Proveedor de Seguridad
	 * @param firmado Contenido Firmado
	 * @return Verdadero o Falso si es visible el contenido y verdadero es correcto
	 * @throws CMSException Error al obtener el Contenido
	 */
	public static boolean verifyIntegrity(final X509Certificate certificate, Provider provider, CMSSignedData firmado) throws CMSException {
		JcaSimpleSignerInfoVerifierBuilder sigVerifBuilder = new JcaSimpleSignerInfoVerifierBuilder();
		SignerInformationVerifierProvider verifierProvider = new SignerInformationVerifierProvider() {
			@Override
			public SignerInformationVerifier get(SignerId sid) throws OperatorCreationException {
				// The given certificate verifies every signer, whatever its SignerId, so each
				// signature must have been made with that certificate's key.
				SignerInformationVerifier build = sigVerifBuilder.setProvider("BC").build(certificate);
				return build;
			}
		};
		// A certs-only p7b, such as those exportCertsToP7B writes, has no signers and is reported
		// as not intact.
		if (firmado.getSignerInfos().size() == 0)
			return false;
		// True only if every signer verifies.
		boolean verify = firmado.verifySignatures(verifierProvider);
		return verify;
	}

	/**
	 * Obtiene el formato de archivo de certificate
	 * @param crt Certificado Codificado DER, PEM o P7B
	 * @return "DER", "PEM", "P7B" o "NONE" si no se reconoce
	 */
	public static String getCertificateFormat(File crt) {
		String format = null;
		try {
			X509Certificate user = loadCertificate(crt);
			if (user != null) {
				byte[] content = IOUtils.toByteArray(new FileInputStream(crt));
				// loadCertificate also accepts PEM, so the file counts as DER only when its bytes
				// equal the certificate's encoding exactly.
				if (Arrays.equals(content, user.getEncoded())) {
					format = "DER";
				}
			}
		} catch (Throwable e) {
			log.error(e);
		}
		// Checks run DER, then PEM, then P7B, and the first that yields a certificate wins.
		if (format == null)
			try {
				X509Certificate[] chain = getCertificatesPEM(crt);
				// getCertificatesPEM logs its errors and returns null instead of throwing.
				if (chain != null && chain.length > 0)
					format = "PEM";
			} catch (Exception e) {
				log.error(e);
			}
		if (format == null)
			try {
				X509Certificate[] chain = getCertificatesP7B(crt);
				if (chain != null && chain.length > 0) {
					format = "P7B";
				}
			} catch (CertificateException | CMSException | IOException e) {
				log.error(e);
			}
		if (format == null)
			format = "NONE";
		return format;
	}

	/**
	 * Carga un certificado codificado pem o der a x509
	 * @param file Archivo del certificado
	 * @return Certificado o null si no se puede cargar
	 */
	public static X509Certificate loadCertificate(File file) {
		// The converter below asks for the "BC" provider by name.
		AgregarProveedor.agregarBouncyCastleProvider();
		PemReader r = null;
		try {
			// pem
			r = new PemReader(new FileReader(file));
			PemObject pemObj = r.readPemObject();
			// A null first object means there is no PEM block, so the file is read as DER. PEM
			// blocks of other types, such as keys, are skipped, and only the first certificate is
			// returned.
			if (pemObj != null) {
				while (pemObj != null && !pemObj.getType().equals("CERTIFICATE") && !pemObj.getType().equals("X509 CERTIFICATE")) {
					pemObj = r.readPemObject();
				}
				// PEM content without any certificate block gives null, with no DER attempt.
				if (pemObj != null) {
					byte[] content = pemObj.getContent();
					X509CertificateHolder certHolder = new X509CertificateHolder(content);
					X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
					return cert;
				}
			} else {
				// der
				FileInputStream ci = null;
				try {
					ci = new FileInputStream(file);
					return CertUtils.getCert(ci);
				} finally {
					ci.close();
				}
			}
		} catch (IOException | CertificateException e) {
			log.error(e);
		} finally {
			if (r != null)
				try {
					r.close();
				} catch (IOException e) {
					log.error(e);
				}
		}

		return null;
	}

	/**
	 * Carga una lista de certificados p7b incluydeno clves privadas en un keystore
	 * @param pem Archivo PEM a Importar
	 * @param pass Clave de acceso al Kesytore
	 * @return KeyStore con contenido importado
	 * @throws FileNotFoundException Si no se encuentra el Archivo
	 * @throws IOException Error al Leer el archivo
	 * @throws NoSuchAlgorithmException No existe el Algoritmo
	 * @throws InvalidKeySpecException PK no valida
	 * @throws KeyStoreException Error Acceso KeyStore
	 * @throws CertificateException Error Certificado incorrecto
	 */
	public static KeyStore loadP7BtoKeyStore(File pem, char[] pass)
		throws FileNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException, CertificateException {
		// Reads the file as PEM, with the same grouping rules as loadPEMtoKeyStore: keys and
		// certificates are paired by their order in the file.
		KeyStore store = KeyStore.getInstance("BKS");
		store.load(null, null);
		PEMParser pemParser = new PEMParser(new FileReader(pem));
		try {
			Object obj = null;
			PrivateKey priv = null;
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			int serial = 1;
			while ((obj = pemParser.readObject()) != null) {
				if (obj instanceof PEMKeyPair) {
					PEMKeyPair kp = (PEMKeyPair) obj;
					PrivateKeyInfo privateKeyInfo = kp.getPrivateKeyInfo();
					PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded());
					KeyFactory kf = KeyFactory.getInstance("RSA");
					PrivateKey key = (PrivateKey) kf.generatePrivate(spec);
					// A key that arrives while certificates are pending closes a group. The held
					// key (key-first layout), or else this key (certificate-first layout), is
					// stored with them under the next numeric alias.
					if (!certs.isEmpty()) {
						X509Certificate[] chain = new X509Certificate[certs.size()];
						certs.toArray(chain);
						chain = CertUtils.sortChain(chain);
						chain = CertUtils.buildChain(chain);
						certs.clear();
						store.setKeyEntry("" + serial++, priv != null ? priv : key, pass, chain);
						// After the held key is stored, the new key becomes held for the
						// certificates that follow it. After this key is stored, nothing is held.
						key = priv != null ? key : null;
					}
					// A key with no pending certificates replaces any key already held, so the
					// earlier key is never stored.
					priv = key;
				} else {
					if (obj instanceof X509CertificateHolder) {
						X509CertificateHolder certHolder = (X509CertificateHolder) obj;
						X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
						boolean f = false;
						// Duplicates are detected by serial number alone, and only within the
						// group being collected.
						for (int i = 0; !f && i < certs.size(); i++) {
							f = certs.get(i).getSerialNumber().equals(cert.getSerialNumber());
						}
						if (!f)
							certs.add(cert);
					}
				}
			}
			// Trailing certificates are stored only if a key is held. Otherwise they are dropped.
			if (!certs.isEmpty() && priv != null) {
				X509Certificate[] chain = new X509Certificate[certs.size()];
				certs.toArray(chain);
				chain = CertUtils.sortChain(chain);
				chain = CertUtils.buildChain(chain);
				certs.clear();
				store.setKeyEntry("" + serial, priv, pass, chain);
			}
		} finally {
			pemParser.close();
		}
		return store;
	}

	/**
	 * Carga una lista de certificados importado con una clave privada en un keystore
	 * @param pem Archivo PEM a Importar
	 * @param pass Clave de acceso al Kesytore
	 * @return KeyStore con contenido importado
	 * @throws FileNotFoundException Si no se encuentra el Archivo
	 * @throws IOException Error al Leer el archivo
	 * @throws NoSuchAlgorithmException No existe el Algoritmo
	 * @throws InvalidKeySpecException PK no valida
	 * @throws KeyStoreException Error Acceso KeyStore
	 * @throws CertificateException Error Certificado incorrecto
	 */
	public static KeyStore loadPEMtoKeyStore(File pem, char[] pass)
		throws FileNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException, CertificateException {
		// BKS needs the Bouncy Castle provider. Aliases are "1", "2" and so on in file order, and
		// every entry uses pass as its key password.
		KeyStore store = KeyStore.getInstance("BKS");
		store.load(null, null);
		PEMParser pemParser = new PEMParser(new FileReader(pem));
		try {
			Object obj = null;
			PrivateKey priv = null;
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			int serial = 1;
			while ((obj = pemParser.readObject()) != null) {
				if (obj instanceof PEMKeyPair) {
					PEMKeyPair kp = (PEMKeyPair) obj;
					PrivateKeyInfo privateKeyInfo = kp.getPrivateKeyInfo();
					PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded());
					// Only PEMKeyPair blocks are read as keys, decoded as RSA only. Bare PKCS#8
					// and encrypted key blocks are ignored here.
					KeyFactory kf = KeyFactory.getInstance("RSA");
					PrivateKey key = (PrivateKey) kf.generatePrivate(spec);
					if (!certs.isEmpty()) {
						X509Certificate[] chain = new X509Certificate[certs.size()];
						certs.toArray(chain);
						chain = CertUtils.sortChain(chain);
						chain = CertUtils.buildChain(chain);
						certs.clear();
						store.setKeyEntry("" + serial++, priv != null ? priv : key, pass, chain);
						key = priv != null ? key : null;
					}
					priv = key;
				} else {
					if (obj instanceof X509CertificateHolder) {
						X509CertificateHolder certHolder = (X509CertificateHolder) obj;
						X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
						boolean f = false;
						for (int i = 0; !f && i < certs.size(); i++) {
							f = certs.get(i).getSerialNumber().equals(cert.getSerialNumber());
						}
						if (!f)
							certs.add(cert);
					}
				}
			}
			if (!certs.isEmpty() && priv != null) {
				X509Certificate[] chain = new X509Certificate[certs.size()];
				certs.toArray(chain);
				chain = CertUtils.sortChain(chain);
				chain = CertUtils.buildChain(chain);
				certs.clear();
				store.setKeyEntry("" + serial, priv, pass, chain);
			}
		} finally {
			pemParser.close();
		}
		return store;
	}

	/**
	 * Exporta un PEM a PFX
	 * @param pem Archivo PEM de origen
	 * @param pfx Archivo PFX de destino
	 * @return verdadero si se exportó al menos una entrada
	 * @throws IOException Error al Crear el Archivo
	 * @throws NOPINException Si no se introduce la clave
	 */
	public static boolean exportPEMToPFX(File pem, File pfx) throws IOException, NOPINException {
		try {
			char[] password = null;
			try {
				String id = pfx.getName() + "-export";
				// The prompt id is the output file name with an "-export" suffix.
				password = KeyBoardHandler.getPassword(id, Confis.get().getString("171"), false, false, null);
			} catch (NOPINException e) {
				KeyBoardHandler.msg(Confis.get().getString("33"), Confis.get().getString("34"), 0);
				throw e;
			}
			KeyStore pemStore = loadPEMtoKeyStore(pem, password);
			if (pemStore == null) {
				return false;
			}
			// One password both unlocks the PEM entries and protects the PFX. The result is true
			// only when at least one entry was exported, so 0 and -1 both give false.
			return exportKeyStoreToPFX(pfx, pemStore, password, password) > 0;
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | KeyStoreException | CertificateException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Exporta las entradas de un keystore a pfx
	 * @param outFile Archivo PFX de destino
	 * @param input KeyStore de origen
	 * @param inpass Clave de acceso a las entradas del keystore de origen
	 * @param outpass Clave del archivo PFX
	 * @return número de entradas exportadas o -1 en caso de error
	 * @throws IOException Error al Crear el Archivo o certificado de usuario ausente
	 */
	public static int exportKeyStoreToPFX(File outFile, KeyStore input, char[] inpass, char[] outpass) throws IOException {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			store.load(null, null);
			int c = 0;
			for (Enumeration<String> aliases = input.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				Certificate[] chain = input.getCertificateChain(alias);
				X509Certificate[] x509 = CertUtils.toX509(chain);
				// An alias without an end-entity certificate aborts the whole export before the
				// file is written.
				int userCert = CertUtils.getFinalCert(x509);
				if (userCert == -1)
					throw new IOException("ERR_USER_CERT_NOT_PRESENT");//$NON-NLS-1$
				X509Certificate cert = x509[userCert];
				try {
					Key key = input.getKey(alias, inpass);
					// The alias is the subject CN with spaces turned into underscores. Entries
					// with the same CN therefore replace each other, while c still counts each
					// one.
					String cn = new DatosPersonales(cert.getSubjectX500Principal()).getCN();
					cn = cn.replace(" ", "_");
					// Entries keep inpass as their key password; outpass protects only the file.
					store.setKeyEntry(cn, key, inpass, chain);
					c++;
				} catch (UnrecoverableKeyException e) {
					log.error(e);
				}
			}
			// The file is written only after every alias is processed, so a failure above leaves
			// no new file.
			FileOutputStream out = new FileOutputStream(outFile);
			store.store(out, outpass);
			out.close();
			return c;
		} catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException e) {
			log.error(e);
		}
		return -1;
	}

	/**
	 * Exporta un certificado con cadena y clave privada a pfx
	 * @param outFile Archivo PFX de destino
	 * @param key Clave Privada
	 * @param chain Cadena de certificados
	 * @throws IOException Error al Crear el Archivo o cadena vacía
	 * @throws NOPINException Si no se introduce la clave
	 */
	public static void exportCertToPFX(File outFile, PrivateKey key, X509Certificate... chain) throws IOException, NOPINException {
		try {
			if (chain == null || chain.length == 0)
				throw new IOException("ERR_CERT_NULL");
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			store.load(null, null);
			Certificate[] c = new Certificate[chain.length];
			for (int i = 0; i < chain.length; i++) {
				c[i] = chain[i];
			}
			int userCert = CertUtils.getFinalCert(chain);
			if (userCert == -1)
				throw new IOException("ERR_USER_CERT_NOT_PRESENT");//$NON-NLS-1$
			X509Certificate cert = chain[userCert];
			// The output file is created before the prompt, so cancelling leaves it empty.
			FileOutputStream out = new FileOutputStream(outFile);
			char[] password = null;
			try {
				String id = outFile.getName() + "-export";
				password = KeyBoardHandler.getPassword(id, Confis.get().getString("171"), false, false, null);
			} catch (NOPINException e) {
				KeyBoardHandler.msg(Confis.get().getString("33"), Confis.get().getString("34"), 0);
				out.close();
				throw e;
			}
			String cn = new DatosPersonales(cert.getSubjectX500Principal()).getCN();
			cn = cn.replace(" ", "_");
			// The entered password protects both the key entry and the file. The alias is the
			// end-entity CN with spaces as underscores.
			store.setKeyEntry(cn, key, password, c);
			store.store(out, password);
			out.close();
		} catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException e) {
			log.error(e);
		}
	}

	public static void exportCertsFromPfx(String name, String pass) {
		try {
			AgregarProveedor.agregarBouncyCastleProvider();
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			store.load(new FileInputStream(new File(name)), pass.toCharArray());
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				Certificate[] chain = store.getCertificateChain(alias);
				X509Certificate[] x509 = CertUtils.toX509(chain);
				int finalCert = CertUtils.getFinalCert(x509);
				// Only each alias's end-entity certificate is written, to a file named after the
				// pfx path and the alias. Any failure is logged and stops the remaining aliases.
				exportCertToPEM(x509[finalCert], new File("[pfx=" + name + "] [alias=" + alias + "].cer"));
			}
		} catch (Throwable e) {
			log.error(e);
		}
	}

	public static boolean exportPFXtoPEM(File pfx, File pem) throws NOPINException {
		try {
			char[] password = null;
			try {
				String id = pfx.getName() + "-export";
				password = KeyBoardHandler.getPassword(id, Confis.get().getString("PINPFX"), false, false, null);
			} catch (NOPINException e) {
				KeyBoardHandler.msg(Confis.get().getString("33"), Confis.get().getString("34"), 0);
				throw e;
			}
			AgregarProveedor.agregarBouncyCastleProvider();
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			store.load(new FileInputStream(pfx), password);
			// True only if at least one alias was written to the PEM.
			return exportKeyStoreToPEM(store, password, pem) > 0;

		} catch (NOPINException e) {
			throw e;
		} catch (Throwable e) {
			log.error(e);
		}
		return false;
	}

	public static TreeMap<String, X509Certificate[]> getCertificatesPFX(File pfx) throws NOPINException {
		TreeMap<String, X509Certificate[]> certs = new TreeMap<String, X509Certificate[]>();
		try {
			char[] password = null;
			try {
				String id = pfx.getName() + "-import";
				// The prompt id is the pfx file name with an "-import" suffix.
				password = KeyBoardHandler.getPassword(id, Confis.get().getString("PINPFX"), false, false, null);
			} catch (NOPINException e) {
				KeyBoardHandler.msg(Confis.get().getString("33"), Confis.get().getString("34"), 0);
				throw e;
			}
			AgregarProveedor.agregarBouncyCastleProvider();
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			store.load(new FileInputStream(pfx), password);
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				Certificate[] chain = store.getCertificateChain(alias);
				X509Certificate[] x509 = CertUtils.toX509(chain);
				// Each chain is sorted, and the TreeMap orders aliases alphabetically.
				certs.put(alias, CertUtils.sortChain(x509));
			}
		} catch (NOPINException e) {
			// Rethrown before the catch-all. Other failures are logged and return whatever was
			// collected so far, which may be empty.
			throw e;
		} catch (Throwable e) {
			log.error(e);
		}
		return certs;
	}

	public static List<PrivateKey> getPrivateKeysPEM(File pem) {
		List<PrivateKey> keys = new ArrayList<>();
		try (PEMParser pemParser = new PEMParser(new FileReader(pem));) {
			Object obj = null;
			while ((obj = pemParser.readObject()) != null) {
				PrivateKeyInfo pki = null;
				// Accepts both OpenSSL key pairs and unencrypted PKCS#8 keys, decoded as RSA only.
				// Encrypted blocks are skipped.
				if (obj instanceof PEMKeyPair) {
					PEMKeyPair kp = (PEMKeyPair) obj;
					pki = kp.getPrivateKeyInfo();
				} else if (obj instanceof PrivateKeyInfo)
					pki = (PrivateKeyInfo) obj;
				if (pki != null) {
					PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pki.getEncoded());
					KeyFactory kf = KeyFactory.getInstance("RSA");
					PrivateKey priv = (PrivateKey) kf.generatePrivate(spec);
					keys.add(priv);
				}
			}
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
			// On an error, the keys read so far are returned.
			log.error(e);
		}
		return keys;
	}

	public static X509Certificate[] getCertificatesPEM(File file) {
		X509Certificate[] chain = null;
		AgregarProveedor.agregarBouncyCastleProvider();
		try (InputStream in = new FileInputStream(file);) {
			// Errors are logged and give null rather than an exception.
			chain = CertUtils.getCertificatesPEM(in);
		} catch (IOException | CertificateException | CMSException e) {
			log.error(e);
		}
		return chain;
	}

	public static X509Certificate[] getCertificatesP7B(File p7b) throws CMSException, CertificateException, IOException {
		try (FileInputStream in = new FileInputStream(p7b);) {
			return CertUtils.getCertificates(in);
		}
	}

	/**
	 * Exporta una clave privada a un archivo.pem.
	 *
	 * @param privateKey Clave privada a exportar.
	 * @param outFile Archivo destino.
	 * @throws IOException Error al Crear
	 */
	public static void exportPrivateKeyToPEM(PrivateKey privateKey, File outFile) throws IOException {
		FileWriter file = new FileWriter(outFile);
		JcaPEMWriter pemWriter = new JcaPEMWriter(file);
		pemWriter.writeObject(privateKey);
		pemWriter.close();
		file.close();
	}

}
