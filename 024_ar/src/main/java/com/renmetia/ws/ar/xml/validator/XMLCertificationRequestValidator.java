/*
 * Checks a PKCS#10 certification request against the subject attributes and extensions parsed from
 * a registration XML document. The constructor builds one ARParser, whose maps are keyed by dotted
 * OID strings and read by the public lookups and both match steps. Subject matching runs first,
 * and extension matching runs only if it passes. The first mismatch stops either step and makes
 * the request invalid.
 */
package com.renmetia.ws.ar.xml.validator;

import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.ws.ar.xml.parser.impl.ARParser;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;

public class XMLCertificationRequestValidator {

	private static final Logger log = LogManager.getLogger(XMLCertificationRequestValidator.class);

	/**
	 * Branch suffixes under a policy root; extensions whose OID equals one of these branches are
	 * never compared with the XML.
	 */
	private static final String[] excludeOids = { "40", "41", "41.1", "47.1" };

	private ARParser parser;

	public XMLCertificationRequestValidator(Document registrationXML) {
		this.parser = new ARParser(registrationXML);
	}

	public String getRegistrationSubjectAttribute(String oid) {
		return parser.getSubjectAttributes().get(oid);
	}

	public String getRegistrationExtension(String oid) {
		return parser.getExtensions().get(oid);
	}

	public boolean isValidCertificationRequest(PKCS10Request request) {
		return matchSubjectAttrsCSRandXML(request) && matchExtensionsCSRandXML(request);
	}

	/**
	 * Every subject attribute type except OU needs an XML value equal to the string form of at
	 * least one subject value of that type.
	 */
	private boolean matchSubjectAttrsCSRandXML(PKCS10Request request) {
		X500Name subject = request.getSubject();

		log.info("checking pkcs10 subject data vs xml data");

		ASN1ObjectIdentifier[] oids = subject.getAttributeTypes();
		boolean error = false;
		for (ASN1ObjectIdentifier oid : oids) {
			// OU values are skipped whether or not the XML holds them.
			if (!BCStyle.OU.getId().equalsIgnoreCase(oid.getId())) {
				RDN[] values = subject.getRDNs(oid);
				boolean found = false;
				String xmlValue = getRegistrationSubjectAttribute(oid.getId());
				if (xmlValue != null) {
					for (RDN rdn : values) {
						AttributeTypeAndValue[] typesAndValues = rdn.getTypesAndValues();

						for (AttributeTypeAndValue attributeTypeAndValue : typesAndValues) {
							// The assignment keeps the match result so the outer loop can also
							// break on it.
							if (found = xmlValue.equals(attributeTypeAndValue.getValue().toString())) {
								break;
							}
						}
						if (found)
							break;
					}
					if (!found) {
						log.info("oid value not match xml:" + oid + ": " + xmlValue);
					}
				} else {
					log.warn("xml oid value not found:" + oid);
				}
				// found stays false when the XML has no value for this OID, so a missing XML entry
				// fails the subject just like a differing value.
				error = !found;
				if (error) {
					break;
				}
			}
		}
		return !error;
	}

	/**
	 * Only extensions present in both the request and the XML are compared, so a request with no
	 * extensions, or with extensions the XML lacks, passes.
	 */
	private boolean matchExtensionsCSRandXML(PKCS10Request request) {
		boolean error = false;
		Extensions csrExtensions = request.getExtensions();
		if (csrExtensions != null) {
			ASN1ObjectIdentifier[] extensionOIDs = csrExtensions.getExtensionOIDs();

			for (ASN1ObjectIdentifier oid : extensionOIDs) {
				if (!excludeOid(oid.getId())) {
					String xmlValue = getRegistrationExtension(oid.getId());
					if (xmlValue != null) {
						Extension ext = csrExtensions.getExtension(oid);
						ASN1OctetString extnValue = ext.getExtnValue();
						try {
							// The extension value octets hold a DER encoding, which is decoded so
							// the inner value can be compared as a string.
							ASN1Primitive objValue = ASN1Primitive.fromByteArray(extnValue.getOctets());

							String value = getStringValue(objValue);
							// An inner type that getStringValue does not handle gives null and
							// counts as a mismatch.
							error = value == null || !xmlValue.equals(value);
							if (error) {
								log.info("csr extension not match xml extension: " + oid + " xml: " + xmlValue
										+ ", csr: " + value);
								break;
							}
						} catch (IOException e) {
							// extension values that cannot be parsed do not match the xml value
							log.info("csr extension value cannot be parsed: " + oid + " xml: " + xmlValue);
							error = true;
							break;
						}
					}
				}
			}
		}
		return !error;
	}

	/**
	 * Renders a decoded value in the text form the XML uses: INTEGER 5 gives "5", a BOOLEAN gives
	 * "true" or "false", and OCTET STRING bytes 0x0A 0xFF give "0aff". Any other type gives null.
	 */
	private String getStringValue(ASN1Primitive obj) {
		String value = null;
		if (obj instanceof DERUTF8String) {
			value = ((DERUTF8String) obj).getString();
		} else if (obj instanceof ASN1Integer) {
			value = String.valueOf(((ASN1Integer) obj).getValue());
		} else if (obj instanceof ASN1Boolean) {
			value = String.valueOf(((ASN1Boolean) obj).isTrue());
		} else if (obj instanceof DEROctetString) {
			value = new String(Hex.encode(((DEROctetString) obj).getOctets()));
		} else if (obj instanceof DERBitString) {
			value = new String(
					Hex.encode(((DERBitString) obj).getBytes()));
		} else if (obj instanceof ASN1ObjectIdentifier) {
			value = ((ASN1ObjectIdentifier) obj).getId();
		}
		return value;
	}

	/**
	 * Returns false when the OID does not parse as a PolicyOID. Otherwise it returns true only
	 * when the OID equals its policy root followed by one of the excluded branches.
	 */
	public static boolean excludeOid(String oid) {
		PolicyOID policy = PolicyOID.fromOid(oid);
		for (int i = 0; i < excludeOids.length; i++) {
			if (policy != null && policy.policyRoot().branch(excludeOids[i]).getId().equals(oid))
				return true;
		}
		return false;
	}

}
