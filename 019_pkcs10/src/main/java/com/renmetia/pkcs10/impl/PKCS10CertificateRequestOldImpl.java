/*
 * Implements PKCS10Request over CustomPKCS10CertificationRequest, built from the encoded bytes.
 * Getters read from its certification request info, and key and signature exceptions are rewrapped
 * as the package's unchecked exceptions. getAttributes and getExtensions both walk the raw
 * attribute set. getAttributes decodes each element as an Attribute, while getExtensions turns
 * each usable attribute into one or more Extension entries.
 */
package com.renmetia.pkcs10.impl;

import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.custom.CustomPKCS10CertificationRequest;
import com.renmetia.pkcs10.exception.PKCS10PublicKeyException;
import com.renmetia.pkcs10.exception.PKCS10SignatureException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PKCS10CertificateRequestOldImpl implements PKCS10Request {
	
	private CustomPKCS10CertificationRequest request;
	
	public PKCS10CertificateRequestOldImpl(byte[] encoded) {
		this.request = new CustomPKCS10CertificationRequest(encoded);
	}

	@Override
	public X500Name getSubject() {
		return request.getCertificationRequestInfo().getSubject();
	}

	@Override
	public byte[] getEncoded() {
		return request.getEncoded();
	}

	@Override
	public PublicKey getPublicKey() {
		try {
			return request.getPublicKey();
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new PKCS10PublicKeyException(e);
		}
	}

	@Override
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return request.getCertificationRequestInfo().getSubjectPublicKeyInfo();
	}

	@Override
	public Attribute[] getAttributes() {
		
		List<Attribute> atrs = new ArrayList<Attribute>();
		// Assumes the request info returns a non-null attribute set.
		ASN1Set set = request.getCertificationRequestInfo().getAttributes();
		Enumeration objects = set.getObjects();
		while (objects.hasMoreElements()) {
			Object object = objects.nextElement();
			// Elements that Attribute.getInstance rejects are logged and skipped, so the array can
			// be shorter than the set.
			try {
				Attribute atr = Attribute.getInstance(object);
				atrs.add(atr);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		Attribute arr[] = new Attribute[atrs.size()];
		atrs.toArray(arr);
		return arr;
	}

	@Override
	public AlgorithmIdentifier getSignatureAlgorithm() {
		
		return request.getSignatureAlgorithm();
	}

	@Override
	public ASN1Set getAttributesSet() {
		return request.getCertificationRequestInfo().getAttributes();
	}

	@Override
	public boolean verifySignature() {
		try {
			return request.verify();
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
			throw new PKCS10SignatureException(e);
		}
	}
	

	@Override
	public Extensions getExtensions() {
		
		// A null or empty attribute set gives null. Otherwise an Extensions object is built from
		// every entry collected below, in attribute order.
		ASN1Set attributesSet = this.getAttributesSet();
		Enumeration objects = attributesSet != null ? attributesSet.getObjects() : null;
		if (objects != null && objects.hasMoreElements()) {
			
			List<Extension> vector = new ArrayList<>();
			while (objects.hasMoreElements()) {
				ASN1Encodable obj = (ASN1Encodable) objects.nextElement();
				// An element adds nothing if it is not a sequence, if its first item is not an
				// OID, or if it has no second item.
				if (obj instanceof ASN1Sequence) {
					ASN1Sequence seq = (ASN1Sequence)obj;
					Enumeration<ASN1Encodable> extObjs = seq.getObjects();
					if (extObjs.hasMoreElements()) {
						Object oidObj = extObjs.nextElement();
						if (oidObj instanceof ASN1ObjectIdentifier) {
							if (extObjs.hasMoreElements()) {
								ASN1Encodable value = extObjs.nextElement();
								// For an extensionRequest whose value is a SET, every extension in
								// that set's first element is copied unchanged, keeping its own
								// criticality.
								if (PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.equals(oidObj) && value instanceof ASN1Set) {
									Extensions reqExts = Extensions.getInstance(((ASN1Set) value).getObjectAt(0));
									for (ASN1ObjectIdentifier extOid : reqExts.getExtensionOIDs()) {
										vector.add(reqExts.getExtension(extOid));
									}
								} else {
								try {
									// Any other attribute becomes a non-critical extension holding
									// its value's DER inside an OCTET STRING. For example, (oid,
									// SET{pw}) yields Extension(oid, false, OCTET STRING of
									// SET{pw}). If encoding throws IOException, that attribute is
									// dropped.
									DEROctetString derOctetString = new DEROctetString(value);
									vector.add(new Extension(
											(ASN1ObjectIdentifier) oidObj, 
											ASN1Boolean.FALSE, 
											derOctetString));
								} catch (IOException e) {
								}
								}
							}
						}
					}
				}
			}
			Extension[] exts = new Extension[vector.size()];
			return new Extensions(vector.toArray(exts));
		} 
		else {
			return null;
		}
	}
	
	

}
