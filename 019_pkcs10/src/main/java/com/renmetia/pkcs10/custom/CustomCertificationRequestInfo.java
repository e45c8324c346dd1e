/*
 * Builds the CertificationRequestInfo body of a PKCS#10 request from a subject name, public key
 * info and attribute set. The superclass gets a reshaped copy of the attributes, with each value
 * wrapped in an extra SET, while this class keeps the caller's set unchanged in its own field.
 * toASN1Primitive encodes only these own fields.
 */
package com.renmetia.pkcs10.custom;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;

public class CustomCertificationRequestInfo extends CustomAbstractCertificationRequestInfo {
	
	/**
	 * Version 0 is the value written first in the encoded sequence.
	 */
	ASN1Integer             version = new ASN1Integer(0);
    X509Name                subject;
    SubjectPublicKeyInfo    subjectPKInfo;
    ASN1Set                 attributes = null;
    
    public CustomCertificationRequestInfo(X509Name x500Name, SubjectPublicKeyInfo key, ASN1Set set) {
		super(x500Name, 
				key, 
				transformAttributes(set));
		
		this.subject = x500Name; 
        this.subjectPKInfo = key; 
        this.attributes = set;
	}
    
    /**
     * Rebuilds each attribute as (OID, SET{value}). For example, an input sequence (oid, v)
     * becomes (oid, {v}). Each element must be a sequence whose first item is an OID, and the set
     * itself must be non-null. An element whose encoding throws IOException is logged and left
     * out.
     */
    private static ASN1Set transformAttributes(ASN1Set attrs) {
    	
    	ASN1EncodableVector vector = new ASN1EncodableVector();
    	attrs.forEach( attr -> {
			try {
				ASN1Sequence seq = ASN1Sequence.getInstance(attr.toASN1Primitive().getEncoded());
				Attribute newAtr = new Attribute(
						(ASN1ObjectIdentifier) seq.getObjectAt(0),
						new DERSet(seq.getObjectAt(1)) ); // Wrap one more SET
				vector.add(newAtr);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
    	ASN1Set set = new DERSet(vector);
    	return set;
    }
    
    @Override
    public ASN1Primitive toASN1Primitive() {
    	
    	ASN1EncodableVector     v = new ASN1EncodableVector();
    	
        v.add(version);
        v.add(subject);
        v.add(subjectPKInfo);
        // A null set leaves out the implicit [0] field entirely rather than writing an empty one.
        if (attributes != null) {
            v.add(new DERTaggedObject(false, 0, attributes));
        }
        
        return new DERSequence(v);
    }

}
