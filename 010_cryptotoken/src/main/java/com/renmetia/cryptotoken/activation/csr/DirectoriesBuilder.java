/*
 * Builds the subjectDirectoryAttributes extension value. Each XML directory entry becomes an
 * Attribute with a single PrintableString value. When the centralized or QSCD flag is set, a fixed
 * UTF8String "1" attribute is added under the HSM OID for the policy root. Null is returned when
 * there is nothing to add, so the extension is omitted.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.activation.csr.params.DirectoriesParams;
import com.renmetia.cryptotoken.oid.OIDUtils;
import com.renmetia.ra.xml.ApplicationForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;

public class DirectoriesBuilder implements EncodableBuilder<DirectoriesParams, SubjectDirectoryAttributes> {

	@Override
	public SubjectDirectoryAttributes build(DirectoriesParams params) {
		if(params.getSubjectDirectoryAtributes() != null) {
			List<ApplicationForm.Applicant.SubjectDirectoryAtributes.SubjectDirectoryAtribute> directoryAtributes = params.getSubjectDirectoryAtributes().getSubjectDirectoryAtribute();
			List<ASN1Encodable> vector = new ArrayList<>();
			
			for (ApplicationForm.Applicant.SubjectDirectoryAtributes.SubjectDirectoryAtribute attr : directoryAtributes) {
	    		ASN1ObjectIdentifier attrType = new ASN1ObjectIdentifier(attr.getDirectoryOID());
	            // Directory values are encoded as PrintableString, whereas the HSM marker below
	            // uses UTF8String.
	            ASN1Set attrValues = new DERSet(new DERPrintableString(attr.getDirectoryValue()));
	            Attribute attrb = new Attribute(attrType, attrValues);
	            vector.add(attrb);
	    	}
			
			// The HSM marker is added only inside this non-null branch, so it is absent when the
			// XML has no directory list, even if a flag is set.
			if(params.isCentraliced() || params.isQscd()) {
	    		 ASN1Set attrValues = new DERSet(new DERUTF8String("1"));
				 Attribute attrb = new Attribute(OIDUtils.getHSMOID(params.getPolicyRoot()), attrValues);
				 vector.add(attrb);
			}
			
			// The vector is empty only when the list is empty and neither flag is set; returning
			// null then drops the extension.
			if(!vector.isEmpty()) {
				return new SubjectDirectoryAttributes(new Vector<ASN1Encodable>(vector));
			}
		}
		
		return null;
	}

	@Override
	public ASN1ObjectIdentifier oid() {
		return Extension.subjectDirectoryAttributes;
	}

}
