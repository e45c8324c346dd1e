/*
 * Pairs the form's extended key usages node with the certificate type of the main policy, both
 * supplied by CSRParamsBuilder.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.ra.xml.ApplicationForm;

public class ExtKeyUsagesParams implements EncodableParams {
	ApplicationForm.Applicant.ExtendedKeyUsagesnode extendedKeyUsagesnode;
	/**
	 * Certificate type string taken from the main policy's typecert.
	 */
	String type;

	public ExtKeyUsagesParams(ApplicationForm.Applicant.ExtendedKeyUsagesnode extendedKeyUsagesnode, String type) {
		this.extendedKeyUsagesnode = extendedKeyUsagesnode;
		this.type = type;
	}

	public ApplicationForm.Applicant.ExtendedKeyUsagesnode getExtendedKeyUsagesnode() {
		return extendedKeyUsagesnode;
	}

	public void setExtendedKeyUsagesnode(ApplicationForm.Applicant.ExtendedKeyUsagesnode extendedKeyUsagesnode) {
		this.extendedKeyUsagesnode = extendedKeyUsagesnode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
