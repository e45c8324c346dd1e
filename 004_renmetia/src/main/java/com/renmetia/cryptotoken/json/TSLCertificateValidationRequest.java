/*
 * Holds a certificate chain and a signing date for a trusted-list validation request, built either
 * from one certificate or from a list of hex strings that are parsed into certificates.
 */
package com.renmetia.cryptotoken.json;

import com.renmetia.cert.utils.CertUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.bouncycastle.util.encoders.Hex;

@Getter @Setter
public class TSLCertificateValidationRequest {

	private List<String> certificateChain;

	private Date signDate;
	/**
	 * The parsed chain is kept out of JSON; only certificateChain and signDate are written, and
	 * certificateChain stays null when built from a single certificate.
	 */
	@JsonIgnore
	private X509Certificate[] chain;
	
	public TSLCertificateValidationRequest(X509Certificate certificate, Date signDate) {
		this.chain = new X509Certificate[]{certificate};
		this.signDate = signDate;
	}
	
	public TSLCertificateValidationRequest(List<String> chain, Date signDate) throws IOException {
		this.certificateChain = chain;
		this.signDate = signDate;

		// Entries are parsed in list order, so array index i matches list entry i; one bad entry
		// aborts the constructor.
		this.chain = new X509Certificate[chain.size()];
		for (int i = 0; i < this.chain.length; ++i) {
			this.chain[i] = getX509Cert(certificateChain.get(i));
		}
	}

	public X509Certificate getX509Cert(String certString) throws  IOException {
		try (ByteArrayInputStream in = new ByteArrayInputStream(Hex.decode(certString.getBytes()))) {
			return CertUtils.getCert(in);
		}
	}

}
