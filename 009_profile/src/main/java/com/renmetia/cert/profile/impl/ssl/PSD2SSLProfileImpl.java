/*
 * Extends the EV SSL profile for PSD2: the registration scheme becomes PSD and the reference is
 * built from the PSD2 attributes, which changes the CA/Browser Forum organization identifier
 * extension. The organizationIdentifier subject attribute is taken directly from
 * PSD2Attributes.buildOrgField instead. init tidies the EV jurisdiction values before the parent's
 * init and supplies a policy OID when none was set.
 */
package com.renmetia.cert.profile.impl.ssl;

import com.renmetia.cert.profile.PSD2SSLProfile;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.EVAttributes;
import com.renmetia.cert.profile.attributes.PSD2Attributes;
import com.renmetia.cryptotoken.oid.IANACode;
import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;

@SuppressWarnings("serial")
public final class PSD2SSLProfileImpl extends EVSSLProfileImpl implements PSD2SSLProfile {

    private PSD2Attributes psd2Attributes;

    /**
     * Constructor for JSON.
     */
    public PSD2SSLProfileImpl() {
    }

    public PSD2SSLProfileImpl(CertAttributes certAttributes, EVAttributes evAttributes,
                              PSD2Attributes psd2Attributes, String... domains) {
        super(certAttributes, evAttributes, domains);
        this.psd2Attributes = psd2Attributes;
    }

    @Override
    protected ProfilePolicy profilePolicy() {
    	return ProfilePolicy.SSL_PSD2_OLD;
    }

    @Override
    public String getTypeName() {
        return "SSL_PSD2";
    }

    /**
     * Añade el Organization Identifier del perfil sin checkear que lo lleno correctamente.
     */
    @Override
    protected void addLastSubjectFields( List<RDN> subjectFields ) {
        // Unlike the EV parent there is no null check, so psd2Attributes must be set whenever the
        // subject is built.
        String orgField = psd2Attributes.buildOrgField();
        addSubjectField(subjectFields, new ASN1ObjectIdentifier("2.5.4.97"),
                orgField, true);
    }

    @Override
    public String getRegistrationSchemeId() {
        return "PSD";
    }

    @Override
    public String getRegistrationReference() {
        // For example idNCA ABC and authNumber 123 give ABC-123; with scheme PSD and country ES
        // the EV identifier becomes PSDES-ABC-123. The concatenation is never null, so the EV
        // null-reference check does not filter it.
        return psd2Attributes.getIdNCA() + "-" + psd2Attributes.getAuthNumber();
    }

    @Override
    public PSD2Attributes getPsd2Attributes() {
        return psd2Attributes;
    }

    @Override
    public void setPsd2Attributes(PSD2Attributes psd2Attributes) {
        this.psd2Attributes = psd2Attributes;
    }

    @Override
    public void init() {
        EVAttributes attrs = getEvAttributes();
        if (attrs != null) {
            // Empty jurisdiction strings become null because the EV subject step checks only for
            // null and would otherwise add empty fields.
            if (attrs.getJurisdictionLocalityName() != null && attrs.getJurisdictionLocalityName().isEmpty()) {
                attrs.setJurisdictionLocalityName(null);
            }
            if (attrs.getJurisdictionStateOrProvinceName() != null && attrs.getJurisdictionStateOrProvinceName().isEmpty()) {
                attrs.setJurisdictionStateOrProvinceName(null);
            }
        }
        super.init();
        // Runs after super.init so any policy OID it set is kept; only a missing one falls back to
        // the PSD2 policy under the ANF_ES IANA code.
        if (policyOid == null ) {
        	policyOid =  PolicyOID.fromIANACode(IANACode.ANF_ES.getIanaCode()).oid(ProfilePolicy.SSL_PSD2_OLD);
        }
    }

    @Override
    protected String getOUSuffix() {
        return "PSD2";
    }
    
    @Override
    protected String defaultOrgUnit() {
        return "Certificado Cualificado de Servidor Seguro SSL PSD2";
    }

}
