/*
 * Picks, from an applicant's policy list, the policy that drives CSR generation and exposes what
 * it derives: the certificate type, the profile and the policy root OID. All derivation happens
 * once, in the constructor, and the setters only replace stored inputs. Each instance also carries
 * a policy OID mapper that starts as a fresh QSCDProfileMapper.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.cert.utils.CertType;
import com.renmetia.cryptotoken.activation.csr.mapper.QSCDProfileMapper;
import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.ra.xml.ApplicationForm.Applicant.Policyinfos.PolicyInfo;

import java.util.List;
import java.util.function.UnaryOperator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class PoliciesParams implements EncodableParams {

    private List<PolicyInfo> policies;
    private boolean qcCompliance;
    private ProfilePolicy profile;
    private ASN1ObjectIdentifier policyRoot;
    private CertType certType;
    PolicyInfo mainPolicy;
    /**
     * Each instance gets its own QSCDProfileMapper by default; setPolicyOidMapper replaces it for
     * this instance only.
     */
    private UnaryOperator<String> policyOidMapper = new QSCDProfileMapper();

    public PoliciesParams(List<PolicyInfo> policies, boolean qcCompliance) {
        this.policies = policies;
        this.qcCompliance = qcCompliance;

        // recover main policy to be used to generate CSR
        for (PolicyInfo policy : policies) {
            // Policies are scanned in list order, and the first whose OID resolves to a profile of
            // type signature or seal wins. For example, given [A with no profile, B with another
            // type, C signature, D seal], C is chosen and D is ignored. With no match, or an empty
            // list, the four derived fields stay null. A null list throws NullPointerException at
            // the loop.
            ProfilePolicy policyProfile = PolicyOID.getProfilePolicy(policy.getOid());
            if (policyProfile == null) {
                continue;
            }
            CertType type = policyProfile.getCertType();
            if (type != CertType.signature && type != CertType.seal) {
                continue;
            }
            mainPolicy = policy;
            certType = type;
            profile = policyProfile;
            PolicyOID oid = PolicyOID.fromOid(policy.getOid());
            policyRoot = oid.policyRoot();
            // The break keeps the first qualifying policy; without it, a later signature or seal
            // policy would overwrite all four fields.
            break;
        }
    }

    public void setPolicyOidMapper(UnaryOperator<String> policyOidMapper) {
        this.policyOidMapper = policyOidMapper;
    }

    public UnaryOperator<String> getPolicyOidMapper() {
        return policyOidMapper;
    }

    public List<PolicyInfo> getPolicies() {
        return policies;
    }

    /**
     * Replaces only the list; mainPolicy, certType, profile and policyRoot keep what the
     * constructor derived.
     */
    public void setPolicies(List<PolicyInfo> policies) {
        this.policies = policies;
    }

    public boolean isQcCompliance() {
        return qcCompliance;
    }

    public void setQcCompliance(boolean qcCompliance) {
        this.qcCompliance = qcCompliance;
    }

    /**
     * Reads the profile chosen in the constructor, which is null when no signature or seal policy
     * was found.
     */
    public boolean isQscd() {
        return ProfilePolicy.isQSCD(profile) || ProfilePolicy.isCentral(profile);
    }

    public ASN1ObjectIdentifier getPolicyRoot() {
        return policyRoot;
    }

    public CertType getCertType() {
        return certType;
    }

    public ProfilePolicy getProfile() {
        return profile;
    }

    public PolicyInfo getMainPolicy() {
        return mainPolicy;
    }

}
