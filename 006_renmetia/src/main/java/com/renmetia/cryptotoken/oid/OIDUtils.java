/*
 * Reads policy-related extensions from X.509 certificates, keyed on the issuer code found in the
 * certificate's policy OIDs. getIANACode takes the first policy OID under the PolicyOID root, and
 * most other methods branch off its policyRoot() to build the extension OID they look up, parse or
 * test. The JDK returns extension values DER-wrapped in an OCTET STRING, and parseUTF8StringValue
 * unwraps that before reading a UTF8String. The findOid overloads walk each extension's ASN.1 tree
 * recursively for a given OID, and checkQcType maps the QC type reported by QcStatementsUtils onto
 * CertType.
 */
package com.renmetia.cryptotoken.oid;

import com.renmetia.cert.utils.CertType;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.qc.QcStatementsOID;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;

public class OIDUtils {

	/**
	 * Returns the issuer code of the first policy OID, in CertUtils.getPolicyOids order, that lies
	 * under the PolicyOID root, or null when none does.
	 */
	public static PolicyOID getIANACode(X509Certificate cert) {
		List<String> policyOids = CertUtils.getPolicyOids(cert);
		for (String oid : policyOids) {
			PolicyOID policyOid = PolicyOID.fromOid(oid);
			if (policyOid != null)
				return policyOid;
		}
		return null;
	}

	/**
	 * Runs the same scan as getIANACode but returns the whole matching policy OID string, and
	 * throws IOException instead of returning null.
	 */
	public static String getMainPolicy(X509Certificate cert) throws IOException {
		List<String> policyOids = CertUtils.getPolicyOids(cert);
		for (String oid : policyOids) {
			PolicyOID policyOid = PolicyOID.fromOid(oid);
			if (policyOid != null)
				return oid;
		}
		throw new IOException("ERR_NO_MAIN_POLICY");
	}

	/**
	 * Obtiene la extensión transform(ianaCode.policyRoot()) del certificado. Si no
	 * la encuentra con el ianaCode del certificado, prueba con el de ANF_ES. Si aún
	 * así no la encuentra devuelve null
	 */
	public static byte[] getExtensionValue(X509Certificate cert, UnaryOperator<ASN1ObjectIdentifier> transform) {
		byte[] val = null;
		PolicyOID ianaCode = getIANACode(cert);

		// The ANF_ES retry only runs when the certificate has a code of its own; a certificate
		// with no policy under the root gets null at once. The bytes returned are still the DER
		// OCTET STRING wrapper.
		if (ianaCode != null) {
			ASN1ObjectIdentifier oid = transform.apply(ianaCode.policyRoot());
			val = cert.getExtensionValue(oid.toString());
			if (val == null) {
				ianaCode = PolicyOID.fromIANACode(IANACode.ANF_ES.getIanaCode());
				oid = transform.apply(ianaCode.policyRoot());
				val = cert.getExtensionValue(oid.toString());
			}
		}
		return val;
	}

	public static String getLocalizator(X509Certificate cert) {
		String localizator = null;
		// Looks up the "19" branch of the issuer root, with the ANF_ES retry of getExtensionValue.
		byte[] val = getExtensionValue(cert, oid -> oid.branch("19"));

		if (val != null)
			localizator = parseUTF8StringValue(val);

		return localizator;
	}


	/**
	 * Returns the target OID itself when it appears as an OBJECT IDENTIFIER, or else a value found
	 * under an OID equal to the target. The first non-null result wins.
	 */
	public static String findOid(X509Certificate cert, String oid) throws IOException {
		String result = null;
		Set<String> nonCriticalExtensionOIDs = cert.getNonCriticalExtensionOIDs();
		Set<String> extensions = new TreeSet<>(nonCriticalExtensionOIDs);
		extensions.addAll(cert.getCriticalExtensionOIDs());
		for (String extOid : extensions) {
			System.out.println("buscando oid " + oid + " dentro de extension " + extOid);
			byte[] value = cert.getExtensionValue(extOid);
			if (value == null)
				continue;
			result = findOid(extOid, value, oid);
            if (result != null)
                break;
		}
		return result;
	}

	/**
	 * Scans the top-level objects of one DER blob. parentOid is the OID whose value is being read,
	 * so a leaf matches when its parent equals the target. The first octet string, sequence or
	 * tagged object returns its recursion result directly, so siblings after it are not scanned,
	 * and any parse error yields null.
	 */
	private static String findOid(String parentOid, byte[] value, String oid) throws IOException {
		try {
			try (ASN1InputStream asn1 = new ASN1InputStream(value)) {
				ASN1Primitive obj = null;
				while ((obj = asn1.readObject()) != null) {
					if (obj instanceof DEROctetString) {
						try {
							DEROctetString octect = (DEROctetString) obj;
							// Octet contents are tried as nested ASN.1 first. If they do not parse
							// and the parent is the target, the raw bytes are returned as text in
							// the platform charset.
							ASN1Primitive primitive = ASN1Primitive.fromByteArray(octect.getOctets());
							return findOid(parentOid, primitive.getEncoded(), oid);
						} catch (Exception e) {
							if (parentOid.equals(oid))
								return new String(((DEROctetString) obj).getOctets());
						}
					} else if (obj instanceof ASN1Sequence) {
						return findOid(parentOid, (ASN1Sequence) obj, oid);						
					} else if (obj instanceof ASN1ObjectIdentifier) {
						ASN1ObjectIdentifier id = (ASN1ObjectIdentifier) obj;						
						if (id.getId().equals(oid)) {
							return id.getId();
						} else {							
							// An OID that does not match becomes the parent for the objects that
							// follow it in the same stream.
							parentOid = id.getId();
						}							
					} else if (obj instanceof ASN1TaggedObject) {
						ASN1TaggedObject tag = (ASN1TaggedObject) obj;					
						return findOid(parentOid, tag.getBaseObject().getEncoded(), oid);						
					} else if (parentOid.equals(oid)) {
						return obj.toString();
					}
				}
			}
		} catch (Exception e) {
			//DO NOTHING
		}
		return null;
	}

	
	/**
	 * A two-element SEQUENCE of an OID and a non-OID value is read as a key/value pair: the value
	 * is searched with that OID as its parent, and the result is returned even when null. Other
	 * sequences search each element in order with the inherited parent and return the first hit.
	 */
	private static String findOid(String parentOid, ASN1Sequence seq, String oid) throws IOException {
		List<ASN1Encodable> objects = Collections.list(seq.getObjects());
		if (objects.size() == 2 && (objects.get(0) instanceof ASN1ObjectIdentifier)) {			
			ASN1ObjectIdentifier id = (ASN1ObjectIdentifier)objects.get(0);
			if (!(objects.get(1) instanceof ASN1ObjectIdentifier)) {				
				return findOid(id.getId(), objects.get(1).toASN1Primitive().getEncoded(), oid);
			}				
		}

		for (ASN1Encodable obj : objects) {
			String result = findOid(parentOid, obj.toASN1Primitive().getEncoded(), oid);
			if (result != null)
				return result;
		}
		return null;
	}


	/**
	 * Takes the full extension OID and returns its UTF8String content, or null when the
	 * certificate lacks that extension.
	 */
	public static String getStringExtensionValue(X509Certificate cert, String oid) {
		byte[] value = cert.getExtensionValue(oid);
		if (value != null)
			return parseUTF8StringValue(value);
		return null;
	}

	/**
	 * Has no ANF_ES retry, unlike getExtensionValue: a certificate without a root code, or without
	 * the branch, gives null.
	 */
	public static String getPolicyExtensionValue(X509Certificate cert, String oidBranch) {
		if (cert == null)
			return null;

		PolicyOID ianaCode = getIANACode(cert);
		if (ianaCode == null)
			return null;

		return getStringExtensionValue(cert, ianaCode.policyRoot().branch(oidBranch).getId());
	}

	/**
	 * Unwraps the OCTET STRING that the JDK returns for an extension, then reads its contents as a
	 * UTF8String. Other content types make the getInstance calls throw IllegalArgumentException.
	 */
	public static String parseUTF8StringValue(byte[] value) {
		byte[] octets = ASN1OctetString.getInstance(value).getOctets();
		return ASN1UTF8String.getInstance(octets).getString();
	}

	public static String getHashOIDValue(X509Certificate cert) {
		String hash = null;
		// Reads the "10.10" branch, i.e. root.branch("10").branch("10"), with the ANF_ES retry.
		byte[] val = getExtensionValue(cert, oid -> oid.branch("10").branch("10"));

		if (val != null)
			hash = parseUTF8StringValue(val);

		return hash;
	}

	public static boolean isRDECert(X509Certificate cert) {
		return hasPolicyExtension(cert, "42.3");
	}

	/**
	 * Returns true when any given branch of the certificate's own root is listed among the
	 * non-critical extension OIDs. Critical extensions are not consulted, and the extension value
	 * is not read.
	 */
	public static boolean hasPolicyExtension(X509Certificate cert, String... oidBranches) {
		if (cert == null || cert.getNonCriticalExtensionOIDs() == null)
			return false;

		PolicyOID ianaCode = getIANACode(cert);

		if (ianaCode == null)
			return false;

		for (String oidBranch : oidBranches) {
			ASN1ObjectIdentifier rdeOid = ianaCode.policyRoot().branch(oidBranch);
			if (cert.getNonCriticalExtensionOIDs().contains(rdeOid.toString()))
				return true;
		}

		return false;
	}

	/**
	 * Tries branches "42.2", "42.3" and "42.4" in turn, so every certificate for which isRDECert
	 * is true is reported here as well.
	 */
	public static boolean isARCert(X509Certificate cert) {
		for (int i = 2; i <= 4; i++) {
			if (hasPolicyExtension(cert, "42." + i))
				return true;
		}

		return false;
	}

	public static boolean isQualified(X509Certificate cert) {
		if (cert != null) {
			PolicyOID ianaCode = getIANACode(cert);
			if (ianaCode != null) {
				// Counts as qualified when the "40.1" extension under the certificate's own root
				// is present.
				ASN1ObjectIdentifier subOid = ianaCode.policyRoot().branch("40").branch("1");
				if (getStringExtensionValue(cert, subOid.toString()) != null
						|| cert.getExtensionValue(subOid.toString()) != null)
					return true;
			}
		}
		return false;
	}

	public static String getUseLimitation(X509Certificate cert) {
		return getPolicyExtensionValue(cert, "59");
	}

	public static boolean isSerialNumerOID(String oid) {
		// The suffix test is a cheap filter. The full check requires the OID to equal root.47.1 of
		// its own code: "1.3.6.1.4.1.99.47.1" passes, while "1.3.6.1.4.1.99.5.47.1" ends the same
		// way but fails.
		if (oid.endsWith("47.1")) {
			PolicyOID policy = PolicyOID.fromOid(oid);
			return policy != null && getSerialNumberOID(policy.policyRoot()).getId().equals(oid);
		}
		return false;
	}

	public static ASN1ObjectIdentifier getSerialNumberOID(ASN1ObjectIdentifier root) {
		return root.branch("47").branch("1");
	}

	/**
	 * Returns the issuer root for an OID under the PolicyOID root, e.g. "1.3.6.1.4.1.99.5.1" gives
	 * "1.3.6.1.4.1.99", and null for any other OID.
	 */
	public static ASN1ObjectIdentifier startsWithRoot(String oid) {
		PolicyOID policy = PolicyOID.fromOid(oid);
		if (policy != null)
			return policy.policyRoot();
		return null;
	}
	
	public static ASN1ObjectIdentifier getHSMOID(ASN1ObjectIdentifier policyRoot) {
		// A null root falls back to the ANF_ES issuer root before "47.3" is appended.
		if (policyRoot == null)
			policyRoot = PolicyOID.fromIANACode(IANACode.ANF_ES.getIanaCode()).policyRoot();
		return policyRoot.branch("47").branch("3");
	}
	
	
	/**
	 * Returns an (OID, UTF8String) pair for the "19.2" branch, in the same OID-then-value shape
	 * that findOid reads as a key/value pair. Returns null when the value is missing or empty.
	 */
	public static ASN1EncodableVector getCompanyID(X509Certificate cert) {

		if (cert != null) {
			// The extension is looked up under the ANF_ES root, whatever the certificate's own
			// policies are.
			PolicyOID ianaCode =  PolicyOID.fromIANACode(IANACode.ANF_ES.getIanaCode());
			ASN1ObjectIdentifier companyOID = null;
			if (ianaCode != null ) {
				companyOID = ianaCode.policyRoot().branch("19").branch("2");
			}
			if (companyOID == null) {
				ianaCode = getIANACode(cert);
				if (ianaCode != null)
					companyOID = ianaCode.policyRoot().branch("19").branch("2");
			}					   
			if (companyOID != null) {
				String val = getStringExtensionValue(cert, companyOID.getId());
				if (val != null && !val.isEmpty()) {
					ASN1EncodableVector v = new ASN1EncodableVector();
					v.add(companyOID);
					v.add(new DERUTF8String(val));
					return v;
				}
			}

		}
		return null;
	}


	public static boolean isRLPJ(X509Certificate cert) {
		return checkCertProfilePolicy(cert, ".2.5.1.%s", 1, 2, 3);
	}

	public static boolean isRLSPJ(X509Certificate cert) {
		return checkCertProfilePolicy(cert, ".2.5.1.%s", 4, 5, 6);
	}

	public static boolean isPF(X509Certificate cert) {
		return checkCertProfilePolicy(cert, ".3.4.1.%s.22", 1, 2, 3);
	}

	public static boolean isSelloElec(X509Certificate cert) {
		return checkCertProfilePolicy(cert, ".25.1.1.%s", 1, 2, 3, 4, 5, 6, 7,8,9,10,11,12);
	}

	/**
	 * match holds one %s, which takes each number in turn and is tested as a suffix, e.g.
	 * ".3.4.1.%s.22" with 2 gives ".3.4.1.2.22". Only the first policy OID under the root is
	 * tested: if it fails, false is returned without looking at later policies.
	 */
	private static boolean checkCertProfilePolicy(X509Certificate cert, String match, int... iterator) {
		List<String> policyOids = CertUtils.getPolicyOids(cert);
		for (String oid : policyOids) {
			PolicyOID policy = PolicyOID.fromOid(oid);
			if (policy != null) {
				for (int i = 0; i < iterator.length; i++) {
					if (oid.endsWith(String.format(match, iterator[i])))
						return true;
				}
				return false;
			}
		}
		return false;
	}


	/**
	 * Picks the entity certificate through CertUtils.getFinalCert. An index of -1 means there is
	 * no user certificate and raises IOException.
	 */
	public CertType checkQcType(X509Certificate[] chain) throws IOException {
		int finalCert = CertUtils.getFinalCert(chain);
		if (finalCert == -1)
			throw new IOException("ERR_NO_USER_CERT");

		X509Certificate cert = chain[finalCert];

		return checkQcType(cert);
	}

	public CertType checkQcType(X509Certificate cert) throws IOException {

		// Maps the QC type OID: eseal to seal, esign to signature and web to ssl. Null or any
		// other value gives unknokn.
		ASN1ObjectIdentifier qcType = QcStatementsUtils.checkQcType(cert);

		if (qcType == null) {
			return CertType.unknokn;
		}

		if (qcType.equals(QcStatementsOID.id_etsi_qct_eseal))
			return CertType.seal;
		if (qcType.equals(QcStatementsOID.id_etsi_qct_esign))
			return CertType.signature;

		if (qcType.equals(QcStatementsOID.id_etsi_qct_web))
			return CertType.ssl;

		return CertType.unknokn;
	}

}
