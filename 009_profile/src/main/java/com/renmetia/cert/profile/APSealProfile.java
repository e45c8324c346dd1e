/*
 * Adds a nature value, a policy OID level and a default OU to the seal profile contract.
 */
package com.renmetia.cert.profile;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * {@link SealProfile} for AA.PP.
 * 
 *
 */
public interface APSealProfile extends SealProfile {
	String DEFAULT_OU = "Certificado Cualificado de Sello Electronico AA.PP.";
	
	String nature();
	
	@JsonIgnore
	String getPolicyOidLevel();
}
