/*
 * Holds the outcome of SigFileDecoder.decodeSigFile. The no-argument constructor gives decoded
 * false and every reference null, which is what the decoder returns when neither decryption
 * attempt succeeds; the decoder uses the four-argument constructor on success. Neither constructor
 * sets xmlInfo, which is filled only through setXmlInfo.
 */
package com.renmetia.cryptotoken.activation.sig;

import com.renmetia.cryptotoken.sign.validation.VerificationResult;
import com.renmetia.ra.xml.ApplicationForm;

import java.io.File;

public class SigFileDecodingResult {

	private boolean decoded;
	private File decodedFile;
	private VerificationResult signVerificationResult;
	private String xml;
	private ApplicationForm.Applicant xmlInfo;

	public SigFileDecodingResult() {
	}

	public SigFileDecodingResult(boolean decoded, File decodedFile, VerificationResult signVerificationResult,
			String xml) {
		super();
		this.decoded = decoded;
		this.decodedFile = decodedFile;
		this.signVerificationResult = signVerificationResult;
		this.xml = xml;
	}

	public void setXmlInfo(ApplicationForm.Applicant xmlInfo) {
		this.xmlInfo = xmlInfo;
	}
	
	public ApplicationForm.Applicant getXmlInfo() {
		return xmlInfo;
	}

	public boolean isDecoded() {
		return decoded;
	}

	public void setDecoded(boolean decoded) {
		this.decoded = decoded;
	}

	/**
	 * May name a file that is already deleted when the decoder ran with deletion on.
	 */
	public File getDecodedFile() {
		return decodedFile;
	}

	public void setDecodedFile(File decodedFile) {
		this.decodedFile = decodedFile;
	}

	public VerificationResult getSignVerificationResult() {
		return signVerificationResult;
	}

	public void setSignVerificationResult(VerificationResult signVerificationResult) {
		this.signVerificationResult = signVerificationResult;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

}
