/*
 * Adapts Bouncy Castle's PKCS10CertificationRequest to the PKCS10Request interface. The DER bytes
 * are parsed once in the constructor, and most getters delegate straight to the parsed object.
 * Checked exceptions are turned into this package's unchecked exceptions. verifySignature rebuilds
 * the public key through getPublicKey and checks the signature against it. getExtensions reads the
 * raw set returned by getAttributesSet.
 */
package com.renmetia.pkcs10.impl;

import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.exception.PKCS10CreationException;
import com.renmetia.pkcs10.exception.PKCS10EncodingException;
import com.renmetia.pkcs10.exception.PKCS10PublicKeyException;
import com.renmetia.pkcs10.exception.PKCS10SignatureException;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;

public class PKCS10CertificateRequestNewImpl implements PKCS10Request {
	
	private PKCS10CertificationRequest request;
	
	/**
	 * An IOException from parsing the bytes is rethrown as PKCS10CreationException.
	 */
	public PKCS10CertificateRequestNewImpl (byte[] encoded) {
		try {
			this.request = new PKCS10CertificationRequest(encoded);
		} catch (IOException e) {
			throw new PKCS10CreationException(e);
		}
	}
	
	@Override
	public PublicKey getPublicKey() {
		
		try {
			SubjectPublicKeyInfo publicKeyInfo = request.getSubjectPublicKeyInfo();
			// The key algorithm OID string names the KeyFactory algorithm; for example,
			// 1.2.840.113549.1.1.1 selects RSA. The BC provider must be registered, or
			// NoSuchProviderException ends up as PKCS10PublicKeyException.
			KeyFactory factory = KeyFactory.getInstance(publicKeyInfo.getAlgorithm().getAlgorithm().getId(), "BC");
			// The full SubjectPublicKeyInfo DER is exactly the X.509 form that X509EncodedKeySpec
			// expects.
			PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(publicKeyInfo.getEncoded()));
			return publicKey;
		} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | IOException e) {
			throw new PKCS10PublicKeyException(e);
		}
	}

	@Override
	public byte[] getEncoded() {
		try {
			return request.getEncoded();
		} catch (IOException e) {
			throw new PKCS10EncodingException(e);
		}
	}

	@Override
	public X500Name getSubject() {
		return request.getSubject();
	}

	@Override
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return request.getSubjectPublicKeyInfo();
	}

	@Override
	public Attribute[] getAttributes() {
		return request.getAttributes();
	}

	@Override
	public AlgorithmIdentifier getSignatureAlgorithm() {
		return request.getSignatureAlgorithm();
	}

	@Override
	public ASN1Set getAttributesSet() {
		// Reads the attribute SET from the underlying ASN.1 structure as encoded, without decoding
		// it into Attribute objects.
		ASN1Set attrs = request.toASN1Structure().getCertificationRequestInfo().getAttributes();
		return attrs;
	}

	@Override
	public boolean verifySignature() {
		
		try {
			// The key comes from the request itself, so the check proves possession of the
			// matching private key. Key-building errors surface as PKCS10PublicKeyException from
			// getPublicKey, and verifier errors as PKCS10SignatureException.
			return request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(this.getPublicKey()));
		} catch (OperatorCreationException | PKCSException e) {
			throw new PKCS10SignatureException(e);
		}
	}

	@Override
	public Extensions getExtensions() {
		
		ASN1Set attributesSet = getAttributesSet();
		// Returns null when the set is null or empty, when the first attribute is not an
		// extensionRequest, or when its value is not a non-empty SET.
		if (attributesSet != null && attributesSet.getObjects().hasMoreElements()) {
			// Only the first attribute is inspected
			ASN1Sequence attrSeq 		= (ASN1Sequence) attributesSet.getObjectAt(0);
			Enumeration<ASN1Encodable> seqObjects = attrSeq.getObjects();
			
			if (seqObjects.hasMoreElements()) {
				ASN1Encodable oid = seqObjects.nextElement();
				// PKCS#9 extensionRequest
				if (oid instanceof ASN1ObjectIdentifier && 
						((ASN1ObjectIdentifier)oid).getId().equals("1.2.840.113549.1.9.14") && 
							seqObjects.hasMoreElements()) {
					
					ASN1Encodable encodableSet = seqObjects.nextElement();
					if (encodableSet instanceof ASN1Set && ((ASN1Set)encodableSet).getObjects().hasMoreElements()) {
						// The attribute value is a SET OF, and the Extensions sequence is taken
						// from its first element.
						ASN1Encodable encSeq = ((ASN1Set)encodableSet).getObjectAt(0);
						try {
							// A first element that Extensions.getInstance rejects is logged, and
							// the method falls through to return null.
							Extensions exts = Extensions.getInstance(encSeq);
							return exts;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return null;
	}

}
