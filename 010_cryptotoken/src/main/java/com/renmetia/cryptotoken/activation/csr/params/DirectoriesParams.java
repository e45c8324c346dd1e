/*
 * Carries the form's subject directory attributes together with the policy root OID and the
 * centralized and QSCD flags that CSRParamsBuilder derives from the policy parameters.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.ra.xml.ApplicationForm;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DirectoriesParams implements EncodableParams {
	ApplicationForm.Applicant.SubjectDirectoryAtributes subjectDirectoryAtributes;
	/**
	 * Root OID of the applicant's policy, taken from the policy parameters.
	 */
	ASN1ObjectIdentifier policyRoot;
	/**
	 * True when ProfilePolicy.isCentral holds for the policy profile.
	 */
	boolean isCentraliced;
	/**
	 * True when QSCD is forced by the activation parameters or required by the policy parameters.
	 */
	boolean qscd;
	
	public DirectoriesParams(ApplicationForm.Applicant.SubjectDirectoryAtributes subjectDirectoryAtributes, ASN1ObjectIdentifier policyRoot,
			boolean isCentraliced, boolean qscd) {
		this.subjectDirectoryAtributes = subjectDirectoryAtributes;
		this.policyRoot = policyRoot;
		this.isCentraliced = isCentraliced;
		this.qscd = qscd;
	}

	public ApplicationForm.Applicant.SubjectDirectoryAtributes getSubjectDirectoryAtributes() {
		return subjectDirectoryAtributes;
	}

	public void setSubjectDirectoryAtributes(ApplicationForm.Applicant.SubjectDirectoryAtributes subjectDirectoryAtributes) {
		this.subjectDirectoryAtributes = subjectDirectoryAtributes;
	}

	public ASN1ObjectIdentifier getPolicyRoot() {
		return policyRoot;
	}

	public void setPolicyRoot(ASN1ObjectIdentifier policyRoot) {
		this.policyRoot = policyRoot;
	}

	public boolean isCentraliced() {
		return isCentraliced;
	}

	public void setCentraliced(boolean isCentraliced) {
		this.isCentraliced = isCentraliced;
	}

	public boolean isQscd() {
		return qscd;
	}

	public void setQscd(boolean qscd) {
		this.qscd = qscd;
	}
}
