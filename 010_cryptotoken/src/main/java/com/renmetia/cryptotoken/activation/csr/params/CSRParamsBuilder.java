/*
 * Assembles a CSRBuildParams from activation parameters and the applicant form inside the signed
 * application file. The public entry points obtain the parsed form, either from a cached decoding
 * result or by decoding the signature file and parsing its XML. Both then share one private method
 * that derives policy data and builds each parameter object from it. Decoding and parsing results
 * are cached on the objects passed in, so later calls with the same ActivationParams skip that
 * work.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.cryptotoken.activation.ActivationResult;
import com.renmetia.cryptotoken.activation.client.CertRequestActivationClient;
import com.renmetia.cryptotoken.activation.csr.CsrGenerationParams;
import com.renmetia.cryptotoken.activation.exception.SigDecodingError;
import com.renmetia.cryptotoken.activation.params.ActivationParams;
import com.renmetia.cryptotoken.activation.sig.SigFileDecoder;
import com.renmetia.cryptotoken.activation.sig.SigFileDecodingResult;
import com.renmetia.cryptotoken.activation.xml.XmlParser;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.TKManager;
import com.renmetia.ra.xml.ApplicationForm;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSRParamsBuilder {
	private static final Logger log = LogManager.getLogger(CSRParamsBuilder.class);

	private XmlParser xmlParser = new XmlParser();
	private SigFileDecoder sigFileDecoder = new SigFileDecoder();
	
	/**
	 * The result receives the signature verification result and the XML text whether or not the
	 * file had to be decoded.
	 */
	public CSRBuildParams buildCsrParams(ActivationParams params, ActivationResult result){
		SigFileDecodingResult decodeSigFileResult = params.getDecodeSigFileResult();
		if (decodeSigFileResult == null) {
			// A result that is not decoded stops the build with SigDecodingError before anything
			// is written to result or params.
			decodeSigFileResult = sigFileDecoder.decodeSigFile(
					params.commonParams().getSigFile(), params.commonParams().getSigPassword(), false);
			if (!decodeSigFileResult.isDecoded()) {
				throw new SigDecodingError();
			}
			result.setVerificationResult(decodeSigFileResult.getSignVerificationResult());
			// Caching the decoded result on params lets a repeated call reuse it instead of
			// decoding again.
			params.setDecodeSigFileResult(decodeSigFileResult);
		} else {
			result.setVerificationResult(decodeSigFileResult.getSignVerificationResult());
		}
		
		String xml = decodeSigFileResult.getXml();
		result.setXml(xml);
		File signedXml = decodeSigFileResult.getDecodedFile();
		ApplicationForm.Applicant app = decodeSigFileResult.getXmlInfo();
		// Parsing happens at most once per decoding result; the parsed form is stored back on it.
		if (app == null) {
			app = xmlParser.parseXml(xml);
			decodeSigFileResult.setXmlInfo(app);
		}
		return buildCsrParams(params, app, signedXml);
	}

	/**
	 * Unlike the other entry point this always parses the given XML and touches no
	 * ActivationResult.
	 */
	public CSRBuildParams buildCsrParams(ActivationParams params, String xml, File signedXml) {
		ApplicationForm.Applicant app = xmlParser.parseXml(xml);
		return buildCsrParams(params, app, signedXml);
	}
	
	private CSRBuildParams buildCsrParams(ActivationParams params, ApplicationForm.Applicant app, File signedXml) {
		CertRequestActivationClient activationClient = new CertRequestActivationClient(params.isConnect(),
				signedXml);
		activationClient.setCsrStore(params.getCsrStore());

		// The client's request URL is set only when one is supplied.
		if (params.getRequestURL() != null)
			activationClient.setCertReqURL(params.getRequestURL());
		
		List<ApplicationForm.Applicant.Policyinfos.PolicyInfo> policyInfos = app.getPolicyinfos().getPolicyInfo();

		PoliciesParams policiesParams = params.getPoliciesParams();
		// Caller-supplied policy parameters take precedence; otherwise they are built from the
		// form's policy infos. qcCompliance is true only when a QcStatements element exists and
		// its text parses as true ignoring case, so a missing or other value gives false.
		if (policiesParams == null) {
			boolean qcCompliance = app.getQcStatements() != null && Boolean.parseBoolean(app.getQcStatements().getQcCompliance());
			policiesParams = new PoliciesParams(policyInfos, qcCompliance);
		}

		// A configured policy OID mapper is set on the policy parameters whichever way they were
		// obtained.
		if (params.commonParams().getPolicyOidMapper() != null)
			policiesParams.setPolicyOidMapper(params.commonParams().getPolicyOidMapper());

		boolean central = ProfilePolicy.isCentral(policiesParams.getProfile());
		// QSCD mode applies when forced by the activation parameters or required by the policy;
		// both flags reach the directory and QC statement parameters.
		boolean qscd = params.isForcedQSCD() || policiesParams.isQscd();

		SubjectParams subjectParams = new SubjectParams(app.getAttributes());
		DirectoriesParams directoriesParams = new DirectoriesParams(app.getSubjectDirectoryAtributes(), policiesParams.getPolicyRoot(),
				central, qscd);
		TKManager token = params.token();
		ExtensionsParams extensionsParams = new ExtensionsParams(app.getExtensions(), token.getSerialNumberToken(), policiesParams.getProfile(),
				policiesParams.getPolicyRoot());
		// Key usage and extended key usage both take the main policy's certificate type.
		KeyUsageParams keyUsageParams = new KeyUsageParams(app.getKeyusagesnode(), policiesParams.getMainPolicy().getTypecert());
		ExtKeyUsagesParams extKeyUsagesParams = new ExtKeyUsagesParams(app.getExtendedKeyUsagesnode(), policiesParams.getMainPolicy().getTypecert());
		SubjAltNamesParams subjAltNamesParams = new SubjAltNamesParams(policiesParams.getProfile(), app.getSubjectAlternateNames());
		CsrGenerationParams csrGenerationParams = new CsrGenerationParams(app.getKey().getAlgorithm(), token, app.getKey().getKeyLength());
		QcStatementsParams qcStatementsParams = new QcStatementsParams(policiesParams.getProfile(), app.getQcStatements(), central, qscd);

		CSRBuildParams csrParams = new CSRBuildParams();

		activationClient.setCsrStore(params.getCsrStore());

		csrParams.setActivationClient(activationClient);
		csrParams.setSubjectParams(subjectParams);
		csrParams.setPoliciesParams(policiesParams);
		csrParams.setDirectoriesParams(directoriesParams);
		csrParams.setExtensionsParams(extensionsParams);
		csrParams.setKeyUsageParams(keyUsageParams);
		csrParams.setExtKeyUsagesParams(extKeyUsagesParams);
		csrParams.setSubjAltNamesParams(subjAltNamesParams);
		csrParams.setCsrGenerationParams(csrGenerationParams);
		csrParams.setQcStatementsParams(qcStatementsParams);
		return csrParams;
	}
}
