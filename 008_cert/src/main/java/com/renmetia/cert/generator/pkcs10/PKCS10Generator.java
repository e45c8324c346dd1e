/*
 * Builds a signed PKCS#10 certification request from a public key and subject name, optionally
 * carrying Subject Alternative Name and QC statements extensions. Both extensions go into one
 * vector that becomes the single extensionRequest attribute. The BouncyCastle builder signs with
 * the caller's ContentSigner, and the DER encoding is converted to the project's PKCS10Request
 * type.
 */
package com.renmetia.cert.generator.pkcs10;

import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.PKCS10RequestFactory;

import java.io.IOException;
import java.security.PublicKey;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public interface PKCS10Generator {
	
	
	public static PKCS10Request generatePKCS10(PublicKey pk, X500Name subject, List<GeneralName> subjectAltName, 
			ASN1Sequence qcStatements, ContentSigner signer) throws IOException {
		JcaPKCS10CertificationRequestBuilder  p10Builder = new JcaPKCS10CertificationRequestBuilder(subject, pk);
		ASN1EncodableVector vector = new ASN1EncodableVector();
        Extension ext = null;
		
		// A null or empty list adds no SAN extension; the list is copied into an array because
		// GeneralNames takes an array.
		if(subjectAltName!=null && !subjectAltName.isEmpty()) {

			// Create Subject Alternative Name extension
			GeneralName [] array = new GeneralName[subjectAltName.size()];
			GeneralNames subjectAltNames = new GeneralNames(subjectAltName.toArray(array));
			
			// Both extensions are marked non-critical.
			ext = new Extension(Extension.subjectAlternativeName, false, subjectAltNames.getEncoded());
			vector.add( ext );
			
		}

        // When both are present, SAN comes first and QC statements second.
        if(qcStatements!=null) {

        	ext = new Extension(Extension.qCStatements, false, qcStatements.getEncoded());
			vector.add( ext );
		}
		
		
		// The attribute is added even when neither extension is present, in which case it holds an
		// empty sequence.
		DERSequence extensions = new DERSequence( vector );
		p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
		
		
		
		// Get Certification Request
		PKCS10CertificationRequest    csr = p10Builder.build(signer);
		return PKCS10RequestFactory.createNewPKCS10(csr.getEncoded());
	}
	
	
	
}
