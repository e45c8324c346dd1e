/*
 * Sets up a domain-validated SSL profile whose subject carries no locality or organization data
 * and whose certificates omit QC statements.
 */
package com.renmetia.cert.profile.impl.ssl;

import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.impl.CertAttributesImpl;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

@SuppressWarnings("serial")
public class DVSSLProfileImpl extends BaselineSSLProfile {

    public DVSSLProfileImpl() {
    }

    public DVSSLProfileImpl(String... domains) {
        // Builds default attributes with every field null except the final argument, 2048.
        this(new CertAttributesImpl(null, null, null, null, null, 2048), domains);
    }

    public DVSSLProfileImpl(CertAttributes certAttributes, String... domains) {
        super(certAttributes, domains);
    }
    
    @Override
    protected ProfilePolicy profilePolicy() {
        return ProfilePolicy.SSL_DV_OLD;
    }

    @Override
    public String getTypeName() {
        return "SSL_DV";
    }

    @Override
    public boolean includeQcStatements() {
        return false;
    }
    
    @Override
    public void init() {
    	// DV certificates carry no organization data in the subject
    	certAttributes.setCity(null);
    	certAttributes.setState(null);
    	certAttributes.setOrganization(null);
    	certAttributes.setSerialNumber(null);
    	// The fields are cleared before super.init so that init sees them as null; certAttributes
    	// must be non-null.
    	super.init();
    }
    
    @Override
    protected String getOUSuffix() {
        return "DV";
    }
}
