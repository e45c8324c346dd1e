/*
 * Models the PKCS#10 CertificationRequestInfo SEQUENCE: version, subject, subject public key info
 * and an optional attribute set under implicit tag [0]. One constructor builds it from parts for
 * signing, and the other parses an existing sequence. toASN1Primitive writes a DER SEQUENCE in the
 * same order.
 */
package com.renmetia.pkcs10.custom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * PKCS#10 CertificationRequestInfo (as BouncyCastle's CertificationRequestInfo) whose
 * attributes are kept as they come: values that are not SETs are accepted.
 */
public class CustomAbstractCertificationRequestInfo extends ASN1Object {

	/**
	 * Defaults to 0 when built from parts, while parsing keeps whatever version the input holds.
	 */
	ASN1Integer version = new ASN1Integer(0);
	X500Name subject;
	SubjectPublicKeyInfo subjectPKInfo;
	ASN1Set attributes = null;

	public CustomAbstractCertificationRequestInfo(X509Name subject, SubjectPublicKeyInfo pkInfo, ASN1Set attributes) {
		// Converts the X509Name into the X500Name held by the field through its ASN.1 form.
		this.subject = X500Name.getInstance(subject.toASN1Primitive());
		this.subjectPKInfo = pkInfo;
		this.attributes = attributes;
	}

	/**
	 * Reads elements by position. A fourth element must be a tagged object and is read as an
	 * implicitly tagged SET. With only three elements, attributes stays null.
	 */
	CustomAbstractCertificationRequestInfo(ASN1Sequence seq) {
		version = ASN1Integer.getInstance(seq.getObjectAt(0));
		subject = X500Name.getInstance(seq.getObjectAt(1));
		subjectPKInfo = SubjectPublicKeyInfo.getInstance(seq.getObjectAt(2));
		if (seq.size() > 3) {
			attributes = ASN1Set.getInstance((ASN1TaggedObject) seq.getObjectAt(3), false);
		}
	}

	public X500Name getSubject() {
		return subject;
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return subjectPKInfo;
	}

	public ASN1Set getAttributes() {
		return attributes;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(subject);
		v.add(subjectPKInfo);
		// Null attributes are left out, but an empty set still writes an empty [0]. Passing false
		// makes the tag implicit, matching the parser.
		if (attributes != null) {
			v.add(new DERTaggedObject(false, 0, attributes));
		}
		return new DERSequence(v);
	}
}
