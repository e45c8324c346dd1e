/*
 * Turns a subject attribute value into the Bouncy Castle ASN.1 string type that suits its OID,
 * checking the characters first. getDERString picks the type by OID: email addresses become
 * IA5String, serial numbers PrintableString and business categories UTF8String. Country codes and
 * all other fields go through defaultValidation, which prefers PrintableString and otherwise uses
 * UTF8String. When the caller asks, SubjectFieldLength then checks the size of the encoded result.
 * Each rejection is a SubjectFieldEncodingException that carries an error key as its message.
 */
package com.renmetia.cert.profile.attributes.encoding;

import com.renmetia.cert.profile.attributes.encoding.exception.SubjectFieldEncodingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class SubjectAttributesEncodingController {

	public static ASN1Encodable getDERString(ASN1ObjectIdentifier oid, String value, boolean verifyLength){
		ASN1Encodable o = null;
		if(oid.equals(BCStyle.EmailAddress)) {
			if(!validateIA5String(value)) {
				throw new SubjectFieldEncodingException("ERR_INVALID_EMAIL_ADDRESS_STRING");
			}
			o = new DERIA5String(value);
		}
		else if(oid.equals(BCStyle.C)) {
			// The country must be exactly two uppercase characters before default encoding, so
			// "ES" becomes a PrintableString while "es" or "ESP" is rejected.
			if(!validateCountry(value)) {
				throw new SubjectFieldEncodingException("ERR_INVALID_COUNTRY_FIELD_FORMAT");
			}
			o = defaultValidation(value);
		}
		else if(oid.equals(BCStyle.BUSINESS_CATEGORY)) {
			if(!validateUTF8String(value)) {
				throw new SubjectFieldEncodingException("ERR_INVALID_BUSINESS_CATEGORY_FIELD_FORMAT");
			}
			o = new DERUTF8String(value);
		}
		else if(oid.equals(BCStyle.SERIALNUMBER)) {
			if(!validatePrintableString(value)) {
				throw new SubjectFieldEncodingException("ERR_INVALID_SERIALNUMBER_FIELD_FORMAT");
			}
			o = new DERPrintableString(value);
		}
		else {
			//Default
			o = defaultValidation(value);
		}
		if(o==null) {
			throw new SubjectFieldEncodingException("ERR_INVALID_FIELD_FORMAT");
		}
		// The size check runs on the encoded object, so the string type chosen above decides which
		// limit applies.
		if(verifyLength) {
			SubjectFieldLength.validateLenth(oid, o);
		}
		return o;
	}

	public static ASN1Encodable defaultValidation(String value) throws SubjectFieldEncodingException {
		ASN1Encodable result = null;
		// Order matters: a value made only of PrintableString characters is always encoded as
		// PrintableString, and anything else falls through to UTF8String, which validateUTF8String
		// accepts for every input.
		if(validatePrintableString(value)) {
			result = new DERPrintableString(value);
		}
		else if(validateUTF8String(value)) {
			result = new DERUTF8String(value);
		}
		else {
			throw new SubjectFieldEncodingException("ERR_INVALID_FIELD_FORMAT");
		}
		return result;
	}
	
	private static boolean validateCountry(String value) {
		boolean code = value.length() == 2;
		if(code) {
			for(int i=0; i<value.length(); i++) {
				if(!Character.isUpperCase(value.charAt(i))) {
					return false;
				}
			}
		}
		return code;
	}

	private static boolean validateUTF8String(String value) {
		return true;
	}
	
	private static boolean validateIA5String(String value) {
		return IA5StringEncoding.validate(value);
	}
	
	private static boolean validatePrintableString(String value) {
		//A..Z a..z 0..9  "'"  "(" ")" "+" ","  "-"  "."  "/"  ":"  "=" "?" ' '
		return PrintableStringEncoding.validate(value);
	}

}
