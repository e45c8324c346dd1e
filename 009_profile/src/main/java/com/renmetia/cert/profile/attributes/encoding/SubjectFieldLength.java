/*
 * Enforces per-OID size limits on an encoded subject attribute. validateLenth measures the full
 * DER encoding and scales most limits by 4 for UTF8String values. It then calls validateField once
 * for each known OID. Only the call whose target equals the given OID can throw, and OIDs outside
 * the list pass unchecked.
 */
package com.renmetia.cert.profile.attributes.encoding;

import com.renmetia.cert.profile.attributes.encoding.exception.SubjectFieldEncodingException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class SubjectFieldLength {

	public static void validateLenth(ASN1ObjectIdentifier oid, ASN1Encodable value) {
		int length = -1;
		try {
			length = value.toASN1Primitive().getEncoded().length;
		}
		catch(IOException e) {
			// An encoding failure is reported under the same error key that is used for an
			// oversize value.
			throw new SubjectFieldEncodingException("ERR_"+oid.getId()+"_LEGTH_FAILED",e);
		}
		// The factor is 4 only for UTF8String, matching the up to four bytes a UTF-8 character can
		// take; other types keep 1. The email, country, given name, postal code and business
		// category limits are never scaled.
		int factor = determineExtendedFactor(length, value);

		validateField(length, oid, BCStyle.CN, 64*factor);
		validateField(length, oid, BCStyle.L, 128*factor);
		validateField(length, oid, BCStyle.ST, 128*factor);
		validateField(length, oid, BCStyle.STREET, 128*factor);
		validateField(length, oid, BCStyle.O, 64*factor);
		validateField(length, oid, BCStyle.OU, 64*factor);
		validateField(length, oid, BCStyle.T, 64*factor);
		validateField(length, oid, BCStyle.SN, 64*factor);
		validateField(length, oid, BCStyle.SERIALNUMBER, 64*factor);
		validateField(length, oid, BCStyle.EmailAddress, 255);
		validateField(length, oid, BCStyle.C, 2);
		validateField(length, oid, BCStyle.GIVENNAME, 64);
		validateField(length, oid, BCStyle.POSTAL_CODE, 40);
		validateField(length, oid, BCStyle.PSEUDONYM, 128*factor);
		validateField(length, oid, BCStyle.SURNAME, 40*factor);
		validateField(length, oid, BCStyle.BUSINESS_CATEGORY, 128);
		
	}

	private static int determineExtendedFactor(int length, ASN1Encodable value) {
		int result = 1;
		if(value instanceof DERPrintableString
			|| value instanceof DERIA5String
			) {
			result = 1;
		}
		else if (value instanceof DERUTF8String) {
			result = 4;
		}
		return result;
	}

	public static void validateField(int length, ASN1ObjectIdentifier oid, ASN1ObjectIdentifier target, int max) {
		if(oid.equals(target)) {
			// The measured length includes the tag and length bytes, hence the +2 allowance. For
			// example, country "ES" encodes as 4 bytes against a limit of 2+2 and passes.
			if(length>(max+2)) {
				throw new SubjectFieldEncodingException("ERR_"+oid.getId()+"_LEGTH_FAILED(MAX:"+max+",LENGTH:"+length+")");
			}
		}
	}

}
