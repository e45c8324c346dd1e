/*
 * Adds to the generic DSS PAdES signature parameters the visible-signature settings, reason,
 * location and a PadesText label source, and builds standard visible text from a signing date and
 * a certificate.
 */
package com.renmetia.cryptotoken.sign.pades.params;

import com.renmetia.cryptotoken.sign.SignatureParams;
import com.renmetia.cryptotoken.sign.pades.visible.PadesText;

import eu.europa.esig.dss.pades.PAdESSignatureParameters;

import java.security.cert.X509Certificate;
import java.util.Date;

public interface PadesParams extends SignatureParams<PAdESSignatureParameters> {

	public VisibleSignatureParams getVisibleParams();

	public void setVisibleParams(VisibleSignatureParams visibleParams);

	public void setStandardVisibleText(Date signDate, X509Certificate signCert);

	public String getReason();

	public String getLocation();

	public PadesText getPadesText();

}
