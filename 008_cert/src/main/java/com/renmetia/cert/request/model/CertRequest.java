/*
 * Read-only view of a certificate request: its profile name and its parsed profile.
 */
package com.renmetia.cert.request.model;

import com.renmetia.cert.profile.CertProfile;

public interface CertRequest {

	public String getProfile();

	public CertProfile getCertProfile();
}
