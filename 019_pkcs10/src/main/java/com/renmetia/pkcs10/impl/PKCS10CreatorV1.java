/*
 * Creates a signed PKCS#10 request in DER through CustomPKCS10CertificationRequest. The String
 * overload looks the provider up by name in the JCA registry and delegates to the Provider
 * overload. That overload builds and signs the request, parses its encoding back, runs verify on
 * the parsed copy, and only then returns the encoding. Checked exceptions become
 * PKCS10CreationException. extractPublicKey is a separate static helper that rebuilds a JCA
 * PublicKey from a Bouncy Castle request.
 */
package com.renmetia.pkcs10.impl;

import com.renmetia.pkcs10.PKCS10Creator;
import com.renmetia.pkcs10.custom.CustomPKCS10CertificationRequest;
import com.renmetia.pkcs10.exception.PKCS10CreationException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class PKCS10CreatorV1 implements PKCS10Creator {

	@Override
	public byte[] createPKCS10(ASN1Set attributes, String signatureAlgorithm, X500Principal subjectDN,
			PublicKey publicKey, String provider, PrivateKey privateKey) {
	
		// Security.getProvider returns null for an unregistered name, and that null is passed on
		// as is.
		return createPKCS10(attributes, signatureAlgorithm, subjectDN, publicKey, Security.getProvider(provider), privateKey);
	}

	@Override
	public byte[] createPKCS10(ASN1Set attributes, String signatureAlgorithm, X500Principal subjectDN,
			PublicKey publicKey, Provider provider, PrivateKey privateKey) {
		
		try {
			
			System.out.println();
			
			CustomPKCS10CertificationRequest csr = null;
			// Converts the JDK principal to Bouncy Castle's X509Principal through its DER encoding
			// rather than its string form.
			X509Principal x509Principal = new X509Principal(subjectDN.getEncoded());
			
			csr  = new CustomPKCS10CertificationRequest(
					signatureAlgorithm, 
					x509Principal, 
					publicKey, 
					attributes, 
					privateKey,
					provider);
			
			// Re-parse the encoded request and verify its signature
			CustomPKCS10CertificationRequest rrr 	= new CustomPKCS10CertificationRequest(csr.getEncoded());
			// Any exception from re-parsing or verifying aborts creation with
			// PKCS10CreationException before bytes are returned.
			rrr.verify();
			
			System.out.println();
			// Encodes the original request object again rather than reusing the bytes that were
			// parsed above.
			return csr.getEncoded();
			
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException | IOException e) {
			throw new PKCS10CreationException(e);
		}
	}
	
	/**
	 * Extracts a PublicKey from the JCE representation
	 * @param pkcs10 PKCS10 instance
	 * @return JCE PublicKey
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 */
	public static PublicKey extractPublicKey(PKCS10CertificationRequest pkcs10) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException {
		SubjectPublicKeyInfo publicKeyInfo = pkcs10.getSubjectPublicKeyInfo();
		// Works the same way as PKCS10CertificateRequestNewImpl.getPublicKey. The algorithm OID
		// names the KeyFactory, the BC provider must be registered, and the full
		// SubjectPublicKeyInfo DER serves as the X.509 key spec.
		KeyFactory factory = KeyFactory.getInstance(publicKeyInfo.getAlgorithm().getAlgorithm().getId(), "BC");
		PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(publicKeyInfo.getEncoded()));
		
		return publicKey;
	}
}
