/*
 * Holds fixed ASN1ObjectIdentifier constants for QcStatements, qualified certificate policies, a
 * semantics identifier and PSD2 roles, grouped by the ETSI standard named in each comment. The
 * class has no behavior: the constants are built once when it loads and can be compared with
 * equals against identifiers read elsewhere.
 */
package com.renmetia.cryptotoken.qc;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * OIDs de QcStatements y politicas cualificadas (ETSI EN 319 412-5, EN 319 411-2, EN 319 412-1,
 * TS 101 456, TS 119 495).
 */
public class QcStatementsOID {

	// ETSI EN 319 412-5
	public static final ASN1ObjectIdentifier id_etsi_qcs_QcType = new ASN1ObjectIdentifier("0.4.0.1862.1.6");
	/**
	 * The qualified certificate types, for electronic signature, electronic seal and website
	 * authentication, are arcs 1 to 3 under the QcType statement identifier.
	 */
	public static final ASN1ObjectIdentifier id_etsi_qct_esign = new ASN1ObjectIdentifier("0.4.0.1862.1.6.1");
	public static final ASN1ObjectIdentifier id_etsi_qct_eseal = new ASN1ObjectIdentifier("0.4.0.1862.1.6.2");
	public static final ASN1ObjectIdentifier id_etsi_qct_web = new ASN1ObjectIdentifier("0.4.0.1862.1.6.3");
	/**
	 * The PKI disclosure statement uses arc 5 under the same 0.4.0.1862.1 root as QcType.
	 */
	public static final ASN1ObjectIdentifier QcPDS = new ASN1ObjectIdentifier("0.4.0.1862.1.5");

	// ETSI TS 101 456: QCP public + SSCD
	public static final ASN1ObjectIdentifier qcp_public_with_sscd = new ASN1ObjectIdentifier("0.4.0.1456.1.1");

	// ETSI EN 319 411-2
	public static final ASN1ObjectIdentifier qcp_natural = new ASN1ObjectIdentifier("0.4.0.194112.1.0");
	/**
	 * The four EN 319 411-2 policies are arcs 0 to 3 under 0.4.0.194112.1: natural and legal
	 * person, each with and without a QSCD.
	 */
	public static final ASN1ObjectIdentifier qcp_legal = new ASN1ObjectIdentifier("0.4.0.194112.1.1");
	public static final ASN1ObjectIdentifier qcp_natural_qscd = new ASN1ObjectIdentifier("0.4.0.194112.1.2");
	public static final ASN1ObjectIdentifier qcp_legal_qscd = new ASN1ObjectIdentifier("0.4.0.194112.1.3");

	// ETSI EN 319 412-1
	public static final ASN1ObjectIdentifier semanticsIdNatural = new ASN1ObjectIdentifier("0.4.0.194121.1.1");

	// ETSI TS 119 495 (PSD2)
	public static final ASN1ObjectIdentifier id_etsi_psd2_qcStatement = new ASN1ObjectIdentifier("0.4.0.19495.2");
	/**
	 * The four PSD2 payment service provider roles are arcs 1 to 4 under 0.4.0.19495.1, a branch
	 * separate from the statement identifier 0.4.0.19495.2.
	 */
	public static final ASN1ObjectIdentifier id_etsi_psd2_role_psp_as = new ASN1ObjectIdentifier("0.4.0.19495.1.1");
	public static final ASN1ObjectIdentifier id_etsi_psd2_role_psp_pi = new ASN1ObjectIdentifier("0.4.0.19495.1.2");
	public static final ASN1ObjectIdentifier id_etsi_psd2_role_psp_ai = new ASN1ObjectIdentifier("0.4.0.19495.1.3");
	public static final ASN1ObjectIdentifier id_etsi_psd2_role_psp_ic = new ASN1ObjectIdentifier("0.4.0.19495.1.4");
}
