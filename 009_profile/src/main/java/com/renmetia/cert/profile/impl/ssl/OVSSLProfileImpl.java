/*
 * Sets up an organization-validated SSL profile that keeps the baseline subject and domain
 * handling, leaves out QC statements and uses the OV suffix in its default organizational unit.
 */
package com.renmetia.cert.profile.impl.ssl;

import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

@SuppressWarnings("serial")
public class OVSSLProfileImpl extends BaselineSSLProfile {
	/**
	 * Constructor for JSON.
	 */
	public OVSSLProfileImpl() {
	}

	public OVSSLProfileImpl(CertAttributes certAttributes, String... domains) {
		super(certAttributes, domains);
	}

	@Override
	protected ProfilePolicy profilePolicy() {
		return ProfilePolicy.SSL_OV_OLD;
	}

    @Override
    public String getTypeName() {
        return "SSL_OV";
    }

    @Override
    public boolean includeQcStatements() {
        return false;
    }

    @Override
    protected String getOUSuffix() {
        return "OV";
    }
}
