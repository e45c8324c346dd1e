/*
 * Creates a signed PKCS#10 request in DER using Bouncy Castle's JCA request builder. The String
 * overload looks up the provider by name and delegates to the Provider overload. Each input
 * attribute is split into its OID and value and added to the builder. The request is then signed
 * with the private key and encoded. Any Throwable, runtime errors included, becomes
 * PKCS10CreationException.
 */
package com.renmetia.pkcs10.impl;

import com.renmetia.pkcs10.PKCS10Creator;
import com.renmetia.pkcs10.exception.PKCS10CreationException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class PKCS10CreatorV2 implements PKCS10Creator {

	@Override
	public byte[] createPKCS10(ASN1Set attributes, String signatureAlgorithm, X500Principal subjectDN,
			PublicKey publicKey, String provider, PrivateKey privateKey) {
		return createPKCS10(attributes, signatureAlgorithm, subjectDN, publicKey, Security.getProvider(provider), privateKey);
	}

	@Override
	public byte[] createPKCS10(ASN1Set attributes, String signatureAlgorithm, X500Principal subjectDN,
			PublicKey publicKey, Provider provider, PrivateKey privateKey) {
		
		try {
			JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subjectDN, publicKey);
			
		
			// Each attribute is re-encoded and read as a sequence (oid, value), and the value is
			// passed to addAttribute unchanged. An IOException logs the error and skips that
			// attribute. A null attribute set throws here, and the outer catch wraps that as well.
			attributes.forEach( attr -> {
				try {
					byte[] atrEncode = attr.toASN1Primitive().getEncoded();
					ASN1Sequence seq = ASN1Sequence.getInstance(atrEncode);
					
					ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq.getObjectAt(0);
					ASN1Encodable value = seq.getObjectAt(1);
					
					builder.addAttribute(oid,
							value);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			});
			
			// The subject and key were fixed when the builder was created; this step only signs
			// with the named algorithm on the given provider.
			PKCS10CertificationRequest csr = builder.build(
					new JcaContentSignerBuilder(signatureAlgorithm)
						.setProvider(provider)
						.build(privateKey));
			
			return csr.getEncoded();
		} catch (Throwable e) {
			throw new PKCS10CreationException(e);
		}
	}
}
