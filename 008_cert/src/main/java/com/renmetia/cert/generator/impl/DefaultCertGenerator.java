/*
 * Creates a key pair and a certificate request entirely in software, and saves both to local
 * files. createCert generates an RSA key pair of the profile's length through the configured
 * provider. It signs both a PKCS#10 request and a self-signed certificate with the same private
 * key and subject. It then loads the key and certificate into a new key store of the configured
 * type and writes the store and then the request to their files. The request, certificate, store
 * and the profile's policy OID come back in a CertDefaultResult, and every checked crypto or I/O
 * failure is rethrown as CertGenerationException.
 */
package com.renmetia.cert.generator.impl;

import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.generator.CertGenerator;
import com.renmetia.cert.generator.exception.CertGenerationException;
import com.renmetia.cert.generator.pkcs10.PKCS10Generator;
import com.renmetia.cert.generator.pkcs10.PKCS10Writer;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.validation.client.CertValidationClient;
import com.renmetia.cert.validation.client.request.CertValidationRequest;
import com.renmetia.cert.validation.client.response.CertValidationMessage;
import com.renmetia.cert.validation.client.response.CertValidationResponse;
import com.renmetia.pkcs10.PKCS10Request;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Default generation of pkcs10 to a local keystore
 * 
 *
 */
public class DefaultCertGenerator implements CertGenerator {

	/**
	 * Number of days added to the current time to get the certificate's notAfter.
	 */
	private int defaultDaysExpiration = 90;
	private CertProfile profile;
	private File csr;
	private File keyStore;
	/**
	 * Key store type handed to KeyStore.getInstance together with cryptoProvider.
	 */
	private String format;
	/**
	 * Provider name used both for key pair generation and for key store creation, so it must name
	 * an installed JCA provider, or NoSuchProviderException is raised and wrapped.
	 */
	private String cryptoProvider;
	/**
	 * Must fit keyAlgorithm, because the signer built from it signs with the RSA private key
	 * generated below.
	 */
	private String signatureAlgorithm = "SHA256withRSA";
	private String keyAlgorithm = "RSA";
	private CertValidationClient validationClient;
	/**
	 * Encoding used when writing the request file; change it with the setter before calling
	 * createCert.
	 */
	private String pkcs10Format = "PEM";
	
	public DefaultCertGenerator(final CertProfile profile, final File csr, final File keyStore,
	final String format,final String cryptoProvider, final CertValidationClient client) {
		super();
		this.profile = profile;
		this.csr = csr;
		this.keyStore = keyStore;
		this.format = format;
		this.cryptoProvider = cryptoProvider;
		this.validationClient = client;
	}

	@Override
	public CertGenerationResult createCert(char[] keyStorePassword) throws CertGenerationException {
		CertGenerationResult result = null;
		try {
			KeyPairGenerator keysGen;
			keysGen = KeyPairGenerator.getInstance(keyAlgorithm, cryptoProvider);
			// The key length comes from the profile, for example 2048 for a 2048-bit RSA key.
			keysGen.initialize(profile.getKeyLength());
			KeyPair keyPair = keysGen.generateKeyPair();
			PublicKey publicKey = keyPair.getPublic();
			PrivateKey privateKey = keyPair.getPrivate();

			X500Name subject = profile.createSubject();
			ASN1Sequence qcStatements = null;
			JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(
			signatureAlgorithm);
			// This single signer signs both the request and the self-signed certificate, so both
			// carry signatures by the same private key.
			ContentSigner contentSigner = contentSignerBuilder.build(privateKey);

			PKCS10Request pkcs10 = PKCS10Generator.generatePKCS10(publicKey, subject,
			profile.getSubjectAltNames(), qcStatements, contentSigner);
			X509Certificate selfSignedCert = generateSelfSignedCertificate(publicKey, subject,
			contentSigner);
			// The store is built in memory first, and exportResult then persists it along with the
			// request.
			KeyStore store = generateKeyStore(keyStorePassword, privateKey, selfSignedCert);
			exportResult(keyStorePassword, pkcs10, store);
			String policy = profile.getPolicyOid();
			result = new CertDefaultResult(pkcs10, selfSignedCert, store, policy);
		} catch (NoSuchAlgorithmException | NoSuchProviderException | OperatorCreationException
		| KeyStoreException | CertificateException | IOException e) {
			// On success, result is always assigned before the return, so callers either get a
			// non-null result or this exception.
			throw new CertGenerationException(e);
		}
		return result;
	}

	private List<CertValidationMessage> validateCertificate(X509Certificate selfSignedCert)
	throws CertificateEncodingException {
		CertValidationRequest request = new CertValidationRequest(selfSignedCert, true, false);
		CertValidationResponse response = validationClient.validateCertificate(request);


		if (response == null) {
			throw new CertGenerationException("ERR_NULL_RESPONSE_FROM_SERVER");
		}

		if (!response.isSuccess()) {
			throw new CertGenerationException(response.getError());
		}

		List<CertValidationMessage> messages = response.getMessages();
		for (CertValidationMessage msg : messages) {
			if (msg.getLevel() != null) {
				if (msg.getLevel().equals("E") || msg.getLevel().equals("F")) {
					throw new CertGenerationException("ERR_FORMAT_ERROR:" + msg.getInfo());
				}
			}
		}

		return messages;
	}

	protected void exportResult(char[] keyStorePassword,PKCS10Request pkcs10, KeyStore store)
	throws KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException {
		// FileOutputStream truncates any existing key store file, and try-with-resources closes
		// the stream even if store() throws.
		try (OutputStream out = new FileOutputStream(keyStore)) {
			store.store(out, keyStorePassword);
		}

		// Runs only after the key store has been written, so a failed key store write leaves no
		// request file.
		PKCS10Writer.writePKCS10(pkcs10, csr,pkcs10Format);
	}

	protected KeyStore generateKeyStore(char[] keyStorePassword, PrivateKey privateKey,
			X509Certificate selfSignedCert) throws KeyStoreException, NoSuchProviderException,
	IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore store = KeyStore.getInstance(format, cryptoProvider);
		// Loading with a null stream initialises an empty store, which is required before
		// setKeyEntry can be called.
		store.load(null, keyStorePassword);
		// A random UUID alias gives each generated entry a fresh name, and the same password
		// protects both the entry and the whole store; the chain holds just the self-signed
		// certificate.
		store.setKeyEntry(UUID.randomUUID().toString(), privateKey, keyStorePassword,
		new X509Certificate[] { selfSignedCert });

		return store;
	}

	protected X509Certificate generateSelfSignedCertificate(PublicKey publicKey, X500Name subject,
	ContentSigner contentSigner) throws CertificateException {
		// Produces a non-negative serial in the range 0 to 2^64-1.
		BigInteger serial = new BigInteger(64, new Random(System.nanoTime()));
		Calendar cal = Calendar.getInstance();
		Date notBefore = cal.getTime();
		// DAY_OF_YEAR addition carries into the next year when needed, so notAfter is always 90
		// calendar days after notBefore with the default setting.
		cal.add(Calendar.DAY_OF_YEAR, defaultDaysExpiration);
		Date notAfter = cal.getTime();
		// Passing subject as both issuer and subject is what makes the certificate self-signed.
		JcaX509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(subject, serial,
				notBefore, notAfter, subject, publicKey);
		X509Certificate selfSignedCert = new JcaX509CertificateConverter()
		.setProvider(Security.getProvider("BC")).getCertificate(certGen.build(contentSigner));
		return selfSignedCert;
	}

	public void setPkcs10Format(String pkcs10Format) {
		this.pkcs10Format = pkcs10Format;
	}

	public String getPkcs10Format() {
		return pkcs10Format;
	}
}
