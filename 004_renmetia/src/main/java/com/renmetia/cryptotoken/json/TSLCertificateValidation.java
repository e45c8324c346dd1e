/*
 * Collects the outcome of checking a certificate against a trusted list: qualification flags,
 * service type, list metadata, service statuses at several dates, and the list's identifying
 * certificate kept as a hex string. init fills the main fields in one call and copy reuses it to
 * take them from another result. setDigitalIdCertificate writes the hex form and
 * getTslIdCertificate rebuilds the certificate from it through getX509Cert. Lombok makes the
 * accessors and Jackson skips null fields.
 */
package com.renmetia.cryptotoken.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.bouncycastle.util.encoders.Hex;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter @Setter
public class TSLCertificateValidation extends AbstractResponse {

	private boolean issuedQualified;

	private boolean qualifiedService;

	private String serviceType;

	private boolean serviceSignatureQualified;
	private boolean rootCertificateService;

	private String tslURL;

	private String tslVersionIdentifier;
	private String tslSequenceNumber;
	private String tslType;
	private String tslName;

	private Calendar issueDate;
	private Calendar issueDateTSL;
	private Calendar nextUpdateTSL;

	private ServiceStatus signDateStatus;

	private ServiceStatus certIssueDateStatus;


	private ServiceStatus currentServiceStatus;

	private List<String> infoURIs;
	
	private boolean rootCertMatch;

	private String tslIdCert;
	
	private boolean serviceSealQualified;
	
	private int sequenceNumber;
	private int versionId;
	private String sid;

	/**
	 * A new result starts with an empty infoURIs list instead of null; init may replace it.
	 */
	public TSLCertificateValidation() {
		infoURIs = new ArrayList<>();
	}

	/**
	 * Sets sixteen fields; issueDate, nextUpdateTSL, the TSL name, type, version and sequence
	 * strings, sid and the fields declared below are left untouched.
	 */
	public void init(boolean issuedQualified,
			boolean qualifiedService, String serviceType, boolean serviceSignatureQualified,
			boolean serviceSealQualified, boolean rootCertificateService,
			String tslURL, Calendar issueDateTSL,
			ServiceStatus signDateStatus, ServiceStatus certIssueDateStatus, ServiceStatus currentServiceStatus, List<String> infoURIs,
			boolean rootCertMatch, String tslIdCert, int sequenceNumber, int versionId) {
		this.issuedQualified=issuedQualified;
		this.qualifiedService=qualifiedService;
		this.serviceType=serviceType;
		this.serviceSignatureQualified=serviceSignatureQualified;
		this.rootCertificateService=rootCertificateService;
		this.tslURL=tslURL;
		this.issueDateTSL=issueDateTSL;	
		this.signDateStatus=signDateStatus;
		this.certIssueDateStatus=certIssueDateStatus;
		this.currentServiceStatus=currentServiceStatus;
		this.infoURIs=infoURIs;
		this.rootCertMatch = rootCertMatch;
		this.tslIdCert=tslIdCert;
		this.serviceSealQualified=serviceSealQualified;
		this.sequenceNumber=sequenceNumber;
		this.versionId=versionId;
	}
	
	/**
	 * Only the fields init covers are taken over; the infoURIs list and the status objects become
	 * shared with the other result.
	 */
	public void copy(TSLCertificateValidation response) {
		init(response.issuedQualified, 
		response.qualifiedService,
		response.serviceType, response.serviceSignatureQualified,
				response.serviceSealQualified, response.rootCertificateService,
				response.tslURL, response.issueDateTSL, response.signDateStatus, response.certIssueDateStatus, response.currentServiceStatus,
				response.infoURIs, response.rootCertMatch, response.tslIdCert, response.sequenceNumber, response.versionId);
	}

	
	public void setDigitalIdCertificate(X509Certificate tslIdCertificate) throws CertificateEncodingException {
		// Stores the DER encoding as lowercase hex so getTslIdCertificate can parse it back.
		tslIdCert = new String(Hex.encode(tslIdCertificate.getEncoded()));
	}


	/**
	 * Decodes the hex string to bytes and parses them with the platform "x509" certificate
	 * factory; a null string throws, and bad hex or bytes fail during decoding or parsing.
	 */
	@JsonIgnore
	public X509Certificate getX509Cert(String certString) throws IOException, CertificateException {
		try (ByteArrayInputStream in = new ByteArrayInputStream(Hex.decode(certString.getBytes()))) {
			Certificate cert = CertificateFactory.getInstance("x509")
					.generateCertificate(in);
			return (X509Certificate) cert;
		}
	}

	/**
	 * Kept out of JSON, so the certificate travels only as the tslIdCert string; with nothing
	 * stored it fails inside getX509Cert.
	 */
	@JsonIgnore
	public X509Certificate getTslIdCertificate() throws CertificateException, IOException {
		return getX509Cert(tslIdCert);
	}


	private String skiX509;

	private String entity;
	private String id;

	private boolean qcCompliance;

	private List<String> policyOids;

	private String conclusion;

	private boolean qscd;

	private String test;

	/**
	 * Both match flags start true and change only through their setters.
	 */
	private boolean matchTSPName = true;

	private boolean matchOne = true;


}
