/*
 * Turns the form's subject attributes into an X500Name, one RDN per attribute in form order,
 * encoding serial-number values as PrintableString and all others as UTF8String.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.activation.csr.params.SubjectParams;
import com.renmetia.ra.xml.ApplicationForm;

import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class SubjectBuilder implements EncodableBuilder<SubjectParams, X500Name> {

	@Override
	public X500Name build(SubjectParams params) {
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		List<ApplicationForm.Applicant.Attributes.Attribute> attributes = params.getAttributes().getAttribute();

		for (ApplicationForm.Applicant.Attributes.Attribute attribute : attributes) {
			// The attribute type must be non-null, since equals is called on it, and must be a
			// well-formed dotted OID for the ASN1ObjectIdentifier constructor.
			String oid = attribute.getAttributeType();
			
			if (oid.equals(BCStyle.SERIALNUMBER.getId())) {
				builder.addRDN(new ASN1ObjectIdentifier(oid), new DERPrintableString(fixSerialNumber(attribute.getAttributeValue())));
				// Skips the UTF8 encoding below so the serial number is not added a second time.
				continue;
			}
			builder.addRDN(new ASN1ObjectIdentifier(oid), new DERUTF8String(attribute.getAttributeValue()));
		}
		return builder.build();
	}

	private String fixSerialNumber(String serial) {
		return serial;
	}

	@Override
	public ASN1ObjectIdentifier oid() {
		return null;
	}
}
