/*
 * Holds a PKCS#10 request as its info, signature algorithm identifier and signature bits. It is
 * either parsed from DER bytes or built and signed from a subject, public key, attributes and
 * private key. Signing and verify both run over the bytes from encodedInfo, and getPublicKey turns
 * the info's key into a JCA key for verify. toASN1Primitive writes the three fields back in the
 * same order.
 */
package com.renmetia.pkcs10.custom;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * PKCS#10 CertificationRequest (as BouncyCastle's old jce PKCS10CertificationRequest) built on
 * {@link CustomAbstractCertificationRequestInfo}, so that requests whose attribute values are
 * not SETs can be written, read back and verified.
 */
public class CustomPKCS10CertificationRequest extends ASN1Object {

	private CustomAbstractCertificationRequestInfo reqInfo;
	private AlgorithmIdentifier sigAlgId;
	private ASN1BitString sigBits;

	/**
	 * Expects an outer SEQUENCE of info, algorithm identifier and BIT STRING in that order.
	 * Malformed input throws an unchecked exception from the ASN.1 parsing.
	 */
	public CustomPKCS10CertificationRequest(byte[] bytes) {
		ASN1Sequence seq = ASN1Sequence.getInstance(bytes);
		reqInfo = new CustomAbstractCertificationRequestInfo(ASN1Sequence.getInstance(seq.getObjectAt(0)));
		sigAlgId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		sigBits = ASN1BitString.getInstance(seq.getObjectAt(2));
	}

	public CustomPKCS10CertificationRequest(String signatureAlgorithm, X509Name subject, PublicKey key,
			ASN1Set attributes, PrivateKey signingKey, Provider provider)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		// The same JCA name, e.g. SHA256withRSA, gives both the AlgorithmIdentifier and the
		// Signature, so the two always agree.
		sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm);
		reqInfo = new CustomCertificationRequestInfo(subject, SubjectPublicKeyInfo.getInstance(key.getEncoded()),
				attributes);
		// A null provider lets JCA pick the first installed provider that supports the algorithm.
		Signature sig = provider == null ? Signature.getInstance(signatureAlgorithm)
				: Signature.getInstance(signatureAlgorithm, provider);
		sig.initSign(signingKey);
		// reqInfo must be assigned before this call, because encodedInfo signs its DER encoding.
		sig.update(encodedInfo());
		sigBits = new DERBitString(sig.sign());
	}

	public CustomAbstractCertificationRequestInfo getCertificationRequestInfo() {
		return reqInfo;
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return sigAlgId;
	}

	/**
	 * Picks the KeyFactory from the key's OID: rsaEncryption gives RSA and id-ecPublicKey gives
	 * EC. Any other OID is passed as its dotted string and needs a provider that accepts it.
	 */
	public PublicKey getPublicKey() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
		SubjectPublicKeyInfo spki = reqInfo.getSubjectPublicKeyInfo();
		ASN1ObjectIdentifier oid = spki.getAlgorithm().getAlgorithm();
		String alg = oid.equals(PKCSObjectIdentifiers.rsaEncryption) ? "RSA"
				: oid.equals(X9ObjectIdentifiers.id_ecPublicKey) ? "EC" : oid.getId();
		try {
			return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(spki.getEncoded(ASN1Encoding.DER)));
		} catch (InvalidKeySpecException | IOException e) {
			throw new InvalidKeyException("error decoding public key", e);
		}
	}

	/**
	 * Takes the JCA name from sigAlgId and checks sigBits with the request's own key over the DER
	 * re-encoding of the info. A mismatch returns false.
	 */
	public boolean verify() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
			SignatureException {
		Signature sig = Signature.getInstance(new DefaultAlgorithmNameFinder().getAlgorithmName(sigAlgId));
		sig.initVerify(getPublicKey());
		sig.update(encodedInfo());
		return sig.verify(sigBits.getOctets());
	}

	@Override
	public byte[] getEncoded() {
		try {
			// Always encodes as DER. The IOException is rethrown unchecked, so this override
			// declares no checked exception.
			return getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(reqInfo);
		v.add(sigAlgId);
		v.add(sigBits);
		return new DERSequence(v);
	}

	/**
	 * Shared by signing and verify so both cover the same bytes. Encoding failures surface as
	 * SignatureException.
	 */
	private byte[] encodedInfo() throws SignatureException {
		try {
			return reqInfo.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new SignatureException("can't encode certification request info", e);
		}
	}
}
