/*
 * Holds an issuer code under a fixed OID root. fromOid extracts that code from a full OID, and
 * policyRoot rebuilds root plus code, to which profile suffixes are appended.
 */
package com.renmetia.cryptotoken.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class PolicyOID {

	public static final ASN1ObjectIdentifier root = new ASN1ObjectIdentifier("1.3.6.1.4.1");
	private String ianaCode;
	
	private PolicyOID(String ianaCode) {
		this.ianaCode = ianaCode;
	}
	
	public static PolicyOID fromIANACode(String ianaCode) {
		return new PolicyOID(ianaCode);
	}
	
	public ASN1ObjectIdentifier policyRoot() { 
		return root.branch(ianaCode);
	}
	
	public final String oid(ProfilePolicy policy) {
		return policyRoot().branch(policy.getOid()).getId();
	}

	/**
	 * Keeps only the arc right after the root, e.g. "1.3.6.1.4.1.99.5.1" gives code "99". OIDs
	 * that do not start with the root give null.
	 */
	public static PolicyOID fromOid(String policyOID) {
		String id = root.getId();
		if (policyOID.startsWith(id))  {
			policyOID = policyOID.substring(id.length() + 1);
			int nextPoint = policyOID.indexOf(".");
			if (nextPoint > 0)
				policyOID = policyOID.substring(0, nextPoint);
			
			return new PolicyOID(policyOID);
		}
		else
		 return null;	
	}

	public String getIanaCode() {
		return ianaCode;
	}

	/**
	 * Matches only when the whole OID equals issuer root plus a profile suffix:
	 * "1.3.6.1.4.1.99.2.5.1.3" gives RL_PJ_Firma.
	 */
	public static ProfilePolicy getProfilePolicy(String oid) {
		PolicyOID policy = fromOid(oid);
		if (policy != null) {
			ProfilePolicy[] values = ProfilePolicy.values();
			for (ProfilePolicy profilePolicy : values) {
				if (oid.equals(policy.policyRoot().branch(profilePolicy.getOid()).getId()))
					return profilePolicy;
			}
		}
		return null;
	}
	
}
