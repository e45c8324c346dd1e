/*
 * Maps a signing policy OID to its QSCD counterpart within the same PolicyOID family, leaving
 * unrecognized OIDs and those outside the checked signing profiles unchanged.
 */
package com.renmetia.cryptotoken.activation.csr.mapper;

import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

import java.util.function.UnaryOperator;

public class QSCDProfileMapper implements UnaryOperator<String>{
	@Override
	public String apply(String policyOID) {
		PolicyOID policy = PolicyOID.fromOid(policyOID);
		if (policy != null) {
			if (policy.oid(ProfilePolicy.PF_Firma).equals(policyOID)) {
				policyOID = policy.oid(ProfilePolicy.PF_Firma_QSCD);
			}
			// The PF_Firma rewrite above stands apart from this chain, which then compares against
			// the rewritten value; at most one branch here matches.
			if (policy.oid(ProfilePolicy.PFC_Firma).equals(policyOID)) {
				policyOID = policy.oid(ProfilePolicy.PFC_Firma_QSCD);
			} else if (policy.oid(ProfilePolicy.RL_AU_Firma).equals(policyOID)) {
				policyOID = policy.oid(ProfilePolicy.RL_AU_Firma_QSCD);
			} else if (policy.oid(ProfilePolicy.RL_PJ_Firma).equals(policyOID)) {
				policyOID = policy.oid(ProfilePolicy.RL_PJ_Firma_QSCD);
			}  else if (policy.oid(ProfilePolicy.RL_SPJ_Firma).equals(policyOID)) {
				policyOID = policy.oid(ProfilePolicy.RL_SPJ_Firma_QSCD);
			}
		}
		return policyOID;
	}
}
