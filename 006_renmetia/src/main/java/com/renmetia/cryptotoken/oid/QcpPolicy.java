/*
 * Maps a certificate policy OID to one of four qualified-certificate policy OIDs: natural person,
 * natural person on a QSCD, legal person, or legal person on a QSCD. refillPolicies resolves the
 * OID to a PolicyOID, and then each fill method adds that policy's profile OIDs to one of four
 * sets. getQcpOId checks the sets in a fixed order. The two flags decide which sets receive the
 * legal-representative profiles, so the constructor and both setters rebuild every set.
 */
package com.renmetia.cryptotoken.oid;

import com.renmetia.cryptotoken.qc.QcStatementsOID;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class QcpPolicy {

    /**
     * Used both to resolve the PolicyOID and as the value getQcpOId looks up in the sets.
     */
    private String policyOid;
    /**
     * True moves the software legal-representative profiles from the legal set to the natural set.
     */
    private boolean qcNaturalRepresentanteSoftware = false;
    /**
     * True by default: QSCD and centralized legal-representative profiles go to the natural QSCD
     * set instead of the legal QSCD set.
     */
    private boolean qcNaturalRepresentanteQscd = true;

    /**
     * All four sets are rebuilt from scratch by refillPolicies and stay empty when the OID
     * resolves to no PolicyOID.
     */
    private Set<String> qcpNaturalPolicies = new TreeSet<>();
    private Set<String> qcpNaturalQscdPolicies = new TreeSet<>();
    private Set<String> qcpLegalPolicies = new TreeSet<>();
    private Set<String> qcpLegalQscdPolicies = new TreeSet<>();

    public QcpPolicy(String policyOid, boolean qcNaturalRepresentanteSoftware, boolean qcNaturalRepresentanteQscd) {

        this.policyOid = policyOid;
        this.qcNaturalRepresentanteSoftware = qcNaturalRepresentanteSoftware;
        this.qcNaturalRepresentanteQscd = qcNaturalRepresentanteQscd;
        refillPolicies();
    }

    /**
     * The six software and DistClaves seal profiles always land in the legal non-QSCD set,
     * whatever the flags are.
     */
    private void fillSealPolicies(PolicyOID policy) {
        // Sellos
        List<String> repLegalPolicies = Arrays.asList(policy.oid(ProfilePolicy.QSeal_Software),
                                                      policy.oid(ProfilePolicy.QSeal_AP_Software),
                                                      policy.oid(ProfilePolicy.QSeal_PSD2_Software),
                                                      policy.oid(ProfilePolicy.QSeal_DistClaves),
                                                      policy.oid(ProfilePolicy.QSeal_AP_DistClaves),
                                                      policy.oid(ProfilePolicy.QSeal_PSD2_DistClaves));
        qcpLegalPolicies.addAll(repLegalPolicies);
    }

    /**
     * The QSCD and centralized seal profiles always land in the legal QSCD set.
     */
    private void fillSealQSCDPolicies(PolicyOID policy) {
        List<String> repLegalPolicies = Arrays.asList(policy.oid(ProfilePolicy.QSeal_QSCD),
                                                      policy.oid(ProfilePolicy.QSeal_AP_QSCD),
                                                      policy.oid(ProfilePolicy.QSeal_PSD2_QSCD),
                                                      policy.oid(ProfilePolicy.QSeal_Centralizado),
                                                      policy.oid(ProfilePolicy.QSeal_AP_Centralizado),
                                                      policy.oid(ProfilePolicy.QSeal_PSD2_Centralizado));
        qcpLegalQscdPolicies.addAll(repLegalPolicies);
    }

    /**
     * Same defaults as the static flags in QcStatementsUtils: software representatives count as
     * legal and QSCD representatives as natural.
     */
    public QcpPolicy(String policyOid) {
        this(policyOid, false, true);
    }

    /**
     * RL_PJ_Firma_SegSocial is added from its own getOid() rather than through policy.oid(...), so
     * its OID does not depend on the resolved policy.
     */
    private void fillRLPolicies(PolicyOID policy) {
        List<String> repLegalPolicies = Arrays.asList(policy.oid(ProfilePolicy.RL_PJ_Firma),
                                                      ProfilePolicy.RL_PJ_Firma_SegSocial.getOid(),
                                                      policy.oid(ProfilePolicy.RL_AU_Firma),
                                                      policy.oid(ProfilePolicy.RL_SPJ_Firma));
        if (qcNaturalRepresentanteSoftware) {
            qcpNaturalPolicies.addAll(repLegalPolicies);
        } else {
            qcpLegalPolicies.addAll(repLegalPolicies);
        }
    }

    /**
     * EP_Medio_Firma goes to the natural set and EP_Alto_Firma to the natural QSCD set, regardless
     * of the flags.
     */
    private void fillEmpleadoPolicies(PolicyOID policy) {
        qcpNaturalPolicies.add(policy.oid(ProfilePolicy.EP_Medio_Firma));
        qcpNaturalQscdPolicies.add(policy.oid(ProfilePolicy.EP_Alto_Firma));
    }

    /**
     * With the default flag true these go to natural QSCD; with false they go to legal QSCD.
     */
    private void fillRLPoliciesQSCD(PolicyOID policy) {
        List<String> repLegalPolicies = Arrays.asList(policy.oid(ProfilePolicy.RL_PJ_Firma_QSCD),
                                                      policy.oid(ProfilePolicy.RL_PJ_Firma_Centralizado),
                                                      policy.oid(ProfilePolicy.RL_AU_Firma_QSCD),
                                                      policy.oid(ProfilePolicy.RL_AU_Firma_Centralizado),
                                                      policy.oid(ProfilePolicy.RL_SPJ_Firma_QSCD),
                                                      policy.oid(ProfilePolicy.RL_SPJ_Firma_Centralizado));
        if (qcNaturalRepresentanteQscd) {
            qcpNaturalQscdPolicies.addAll(repLegalPolicies);
        } else {
            qcpLegalQscdPolicies.addAll(repLegalPolicies);
        }
    }

    private void fillQcpNaturalPolicies(PolicyOID policy) {
        qcpNaturalPolicies.addAll(Arrays.asList(policy.oid(ProfilePolicy.PF_Firma),
                                                policy.oid(ProfilePolicy.PFC_Firma),
                                                policy.oid(ProfilePolicy.AR_Firma),
                                                policy.oid(ProfilePolicy.RDE_Firma),
                                                policy.oid(ProfilePolicy.PKI_Firma)));
    }

    private void fillQcpNaturalQscdPolicies(PolicyOID policy) {
        qcpNaturalQscdPolicies.addAll(Arrays.asList(policy.oid(ProfilePolicy.PF_Firma_Centralizado),
                                                    policy.oid(ProfilePolicy.PF_Firma_QSCD),
                                                    policy.oid(ProfilePolicy.PFC_Firma_Centralizado),
                                                    policy.oid(ProfilePolicy.PFC_Firma_QSCD)));
    }

    /**
     * Both helpers pick the QSCD or non-QSCD variant of the target OID.
     */
    private String getQcpLegalOid(boolean qscd) {
        return qscd ? QcStatementsOID.qcp_legal_qscd.getId() : QcStatementsOID.qcp_legal.getId();
    }

    private String getQcpNaturalOid(boolean qscd) {
        return qscd ? QcStatementsOID.qcp_natural_qscd.getId() : QcStatementsOID.qcp_natural.getId();
    }

    /**
     * @param qcNaturalRepresentanteQscd the qcNaturalRepresentanteQscd to set
     */
    public void setQcNaturalRepresentanteQscd(boolean qcNaturalRepresentanteQscd) {
        this.qcNaturalRepresentanteQscd = qcNaturalRepresentanteQscd;
        // Set membership is computed from the flag at fill time, so without this refill the old
        // classification would persist.
        refillPolicies();
    }

    /**
     * @param qcNaturalRepresentanteSoftware the qcNaturalRepresentanteSoftware to set
     */
    public void setQcNaturalRepresentanteSoftware(boolean qcNaturalRepresentanteSoftware) {
        this.qcNaturalRepresentanteSoftware = qcNaturalRepresentanteSoftware;
        refillPolicies();
    }

    /**
     * Clearing first keeps OIDs placed under a previous flag value from staying in two sets at
     * once.
     */
    private void refillPolicies() {
        qcpNaturalPolicies.clear();
        qcpNaturalQscdPolicies.clear();
        qcpLegalPolicies.clear();
        qcpLegalQscdPolicies.clear();
        // An unresolved OID leaves every set empty, so getQcpOId returns null.
        PolicyOID policy = PolicyOID.fromOid(policyOid);
        if (policy != null) {
            fillQcpNaturalPolicies(policy);
            fillQcpNaturalQscdPolicies(policy);
            fillRLPolicies(policy);
            fillEmpleadoPolicies(policy);
            fillRLPoliciesQSCD(policy);
            fillSealPolicies(policy);
            fillSealQSCDPolicies(policy);
        }
    }

    /**
     * @return the qcpPolicy
     */
    public String getQcpOId() {

        // Checks natural, natural QSCD, legal, then legal QSCD, and the first set holding the OID
        // decides; an OID present in both the natural and legal sets yields the natural non-QSCD
        // OID.
        if (qcpNaturalPolicies.contains(policyOid)) {

            return getQcpNaturalOid(false);

        } else if (qcpNaturalQscdPolicies.contains(policyOid)) {

            return getQcpNaturalOid(true);

        } else if (qcpLegalPolicies.contains(policyOid)) {

            return getQcpLegalOid(false);

        } else if (qcpLegalQscdPolicies.contains(policyOid)) {

            return getQcpLegalOid(true);
        }

        return null;
    }

}
