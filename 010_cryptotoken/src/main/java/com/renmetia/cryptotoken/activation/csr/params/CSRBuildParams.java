/*
 * Holds the inputs the CSR build needs: one parameter object per builder, key-generation settings
 * and the activation client. CSRParamsBuilder creates it and fills each field through the setters.
 * It has no logic, so a field left unset stays null for whoever reads it.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.cryptotoken.activation.client.CertRequestActivationClient;
import com.renmetia.cryptotoken.activation.csr.CsrGenerationParams;

public class CSRBuildParams {
	/**
	 * Subject attributes that SubjectBuilder turns into the X500 subject name.
	 */
	private SubjectParams subjectParams;
	/**
	 * Policy data from the form; its profile, policy root and main policy feed most of the other
	 * parameter objects.
	 */
	private PoliciesParams policiesParams;
	private DirectoriesParams directoriesParams;
	/**
	 * Profile and alternate names that SubjAltNameBuilder encodes into the subjectAlternativeName
	 * extension.
	 */
	private SubjAltNamesParams subjAltNamesParams;
	private KeyUsageParams keyUsageParams;
	private ExtensionsParams extensionsParams;
	/**
	 * Key algorithm, token and key length taken from the form's key element and the activation
	 * token.
	 */
	private CsrGenerationParams csrGenerationParams;
	/**
	 * Client created per build with the connect flag and the signed XML file, carrying the CSR
	 * store and an optional request URL.
	 */
	private CertRequestActivationClient activationClient;
	private ExtKeyUsagesParams extKeyUsagesParams;
	private QcStatementsParams qcStatementsParams;
	
	public QcStatementsParams getQcStatementsParams() {
		return qcStatementsParams;
	}

	public void setQcStatementsParams(QcStatementsParams qcStatementsParams) {
		this.qcStatementsParams = qcStatementsParams;
	}
	
	public void setExtKeyUsagesParams(ExtKeyUsagesParams extKeyUsagesParams) {
		this.extKeyUsagesParams = extKeyUsagesParams;
	}
	
	public ExtKeyUsagesParams getExtKeyUsagesParams()
	{
		return extKeyUsagesParams;
	}

	public CsrGenerationParams getCsrGenerationParams() {
		return csrGenerationParams;
	}

	public void setCsrGenerationParams(CsrGenerationParams csrGenerationParams) {
		this.csrGenerationParams = csrGenerationParams;
	}

	public CertRequestActivationClient getActivationClient() {
		return activationClient;
	}

	public void setActivationClient(CertRequestActivationClient activationClient) {
		this.activationClient = activationClient;
	}

	public ExtensionsParams getExtensionsParams() {
		return extensionsParams;
	}

	public void setExtensionsParams(ExtensionsParams extensionsParams) {
		this.extensionsParams = extensionsParams;
	}

	public KeyUsageParams getKeyUsageParams() {
		return keyUsageParams;
	}

	public void setKeyUsageParams(KeyUsageParams keyUsageParams) {
		this.keyUsageParams = keyUsageParams;
	}

	public SubjAltNamesParams getSubjAltNamesParams() {
		return subjAltNamesParams;
	}

	public void setSubjAltNamesParams(SubjAltNamesParams subjAltNamesParams) {
		this.subjAltNamesParams = subjAltNamesParams;
	}

	public DirectoriesParams getDirectoriesParams() {
		return directoriesParams;
	}

	public void setDirectoriesParams(DirectoriesParams directoriesParams) {
		this.directoriesParams = directoriesParams;
	}

	public SubjectParams getSubjectParams() {
		return subjectParams;
	}

	public void setSubjectParams(SubjectParams subjectParams) {
		this.subjectParams = subjectParams;
	}

	public PoliciesParams getPoliciesParams() {
		return policiesParams;
	}

	public void setPoliciesParams(PoliciesParams policiesParams) {
		this.policiesParams = policiesParams;
	}
}
