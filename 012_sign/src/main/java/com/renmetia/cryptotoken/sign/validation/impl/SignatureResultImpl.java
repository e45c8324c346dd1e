/*
 * Turns one signature that the DSS library has already checked into a result object that can be
 * serialized, and later tests that result against a fixed list of acceptance rules. The full
 * constructor reads the signature's id, integrity, scope, algorithms, policy, reason and
 * detailed-report indications from the signature and the Reports. It then builds the signing
 * certificate chain from the verifier's trusted sources, gets each chain member's status from the
 * OCSPHandler, keeps the embedded OCSP response that matches the signing certificate, and records
 * one timestamp. validateSignatureResult reads all those fields and throws
 * ANFVerifySignatureException at the first rule that fails. contentHash, signatureByteRange,
 * modified, modifications and signaturePackaging are not filled by these constructors, so they
 * keep their defaults unless setContentHash or a subclass sets them.
 */
package com.renmetia.cryptotoken.sign.validation.impl;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.ocsp.CertStatus;
import com.renmetia.cryptotoken.api.ocsp.OCSPValidationResult;
import com.renmetia.cryptotoken.api.sign.exception.ANFVerifySignatureException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.json.TSLCertificateValidation;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.ocsp.OCSPHandler;
import com.renmetia.cryptotoken.sign.validation.PolicyValidationResult;
import com.renmetia.cryptotoken.sign.validation.SignatureResult;
import com.renmetia.cryptotoken.sign.validation.TimeStampData;
import com.renmetia.cryptotoken.sign.validation.tsu.TimeStampDataImpl;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;
import com.renmetia.cryptotoken.tsl.TSLController;

import eu.europa.esig.dss.detailedreport.DetailedReport;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.enumerations.SubIndication;
import eu.europa.esig.dss.jaxb.object.Message;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.identifier.OriginalIdentifierProvider;
import eu.europa.esig.dss.model.scope.SignatureScope;
import eu.europa.esig.dss.model.signature.CommitmentTypeIndication;
import eu.europa.esig.dss.model.signature.SignaturePolicy;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.revocation.ocsp.OCSP;
import eu.europa.esig.dss.pades.validation.ByteRange;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;
import eu.europa.esig.dss.spi.x509.revocation.RevocationToken;
import eu.europa.esig.dss.spi.x509.tsp.TimestampToken;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import lombok.Getter;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;

/**
 * Implementación de la interfaz SignatureResult, que resume la información de una firma digital.
 */
public abstract class SignatureResultImpl implements SignatureResult, Serializable {
	
	private static final Logger log = Logger.getLogger(SignatureResultImpl.class);
	
	private static final long serialVersionUID = 1L;
	
	protected String id;	
	/**
	 * True only when the DSS cryptographic check reports the signature value as valid; any
	 * exception raised during that check leaves it false.
	 */
	protected boolean integrity;	
	/**
	 * Either chosen by matchSignCertOCSPResponse or replaced through setOcspResult; when non-null,
	 * its producedAt time is the reference signing time in validateSignatureResult.
	 */
	@Getter
	protected OCSPValidationResult ocspResult;	
	/**
	 * Index 0 is the signing certificate and each later entry is the issuer of the one before it;
	 * the walk ends at a self-signed certificate or where no issuer can be found.
	 */
	protected X509Certificate[] signingCertificateChain; 
	/**
	 * The full constructor adds at most one entry: the first archive timestamp, or the first
	 * signature timestamp if there is no archive timestamp.
	 */
	protected List<TimeStampData> tsData = new ArrayList<TimeStampData>();
	/**
	 * Matches signingCertificateChain index by index, because buildCertificateChain produces both
	 * from the same array.
	 */
	protected List<CertStatus> signingCertificateChainStatus;
	/**
	 * Starts equal to integrity in the full constructor and can be overwritten on its own through
	 * setCoversWholeDocument.
	 */
	protected boolean coversWholeDocument;	
	/**
	 * Collects problems that do not stop construction: errors reading the policy, a reason that
	 * clashes with a policy or commitments, and each DSS AdES validation error wrapped as an
	 * Exception. Nothing here is thrown; callers read them through getErrors.
	 */
	protected List<Throwable> errors = new ArrayList<>();	
	protected String signAlgorithm;	
	protected String signAlgorithmXmlId;	
	protected String encryptionAlgorithm;	
	protected String encryptionAlgorithmOid;	
	protected String hashAlgorithm;	
	protected String hashAlgorithmOid;	
	protected String hashAlgorithmXmlId;	
	/**
	 * validateSignatureResult rejects the result with ERR_CONTENT_HASH while this is null.
	 */
	protected byte[] contentHash;
	/**
	 * Only the no-argument constructor creates this, so an instance built with the
	 * id-and-integrity constructor returns null from getAlgNameFinder.
	 */
	protected DefaultDigestAlgorithmIdentifierFinder algNameFinder;	
	protected Date signingTime;	
	@Getter
	protected DefaultAdvancedSignature signature;
	protected String fileName;
	@Getter
	protected String reason;		
	@Getter
	protected String location;		
	@Getter
	protected OCSPHandler ocspHandler;	
	/**
	 * Built from the first signature scope only, as "name (type) description", or "name
	 * description" when the scope has no type.
	 */
	protected String scope;	
	protected String scopeType;
	protected ByteRange signatureByteRange;
	private List<CommitmentTypeIndication> commitmentTypeIndications;
	private SignaturePolicy policy;
	private PolicyValidationResult policyValidation;
	private Indication validationIndication;
	private SubIndication validationSubIndication;
	private Set<String> infos;
	private Set<String> warnings;
	@Getter
	private DSSDocument originalContent;
	/**
	 * A true value, or a count above zero in modifications, makes validateSignatureResult fail
	 * with ERR_MODIFICATIONS.
	 */
	protected boolean modified;	
	protected int modifications;	
	protected SignaturePackaging signaturePackaging;
	@Getter
	protected TSLCertificateValidation tslInfo;
	@Getter
	protected X509Certificate signCert;
	@Getter
	protected Indication longTermValidationIndication;
	/**
	 * A TreeMap keeps the semantic keys sorted; if a key appears twice, the later value replaces
	 * the earlier one.
	 */
	@Getter
	protected Map<String,String> semanticsMap = new TreeMap<String,String>();
	

	
	/**
	 * Constructor específico para verificaciones simples de integridad.
	 *
	 * @param id indica el id de la firma.
	 * @param integrity refleja el estado de integridad de la firma.
	 */
	protected SignatureResultImpl(final String id, final boolean integrity) {
		// This path skips the BouncyCastle registration and leaves every other field at its
		// default, so validateSignatureResult on such an instance stops at ERR_SIGNATURE_INTEGRITY
		// when integrity is false, or at ERR_SIGNATURE_LEVEL otherwise.
		this.id = id;
		this.integrity = integrity;		
	}	
	
	/**
	 * Crea un nuevo objeto <code>SignatureResultImpl</code>.
	 */
	public SignatureResultImpl() {
		
		// Nos aseguramos de que BouncyCastle está agregado
		AgregarProveedor.agregarBouncyCastleProvider();
		// Created after the provider registration, so lookups of digest algorithm identifiers can
		// draw on BouncyCastle.
		this.algNameFinder = new DefaultDigestAlgorithmIdentifierFinder();
	}
	
	/**
	 * Constructor para clase derivada.
	 *
	 * @param verifier el verificador de firmas inicializado.
	 * @param reports informes DSS.
	 * @param signature la información de la firma.
	 * @param doOCSPValidation realizar la validación OCSP
	 */
	public SignatureResultImpl(
			final ANFCertificateVerifier verifier, 
			final Reports reports, 
			final DefaultAdvancedSignature signature, 
			final boolean doOCSPValidation) {
		// Runs the no-argument constructor first, so the BouncyCastle provider is registered
		// before any OCSP or timestamp data is parsed below.
		this();
		
		// Must be set before buildCertificateChain and matchSignCertOCSPResponse run, because both
		// call the handler directly.
		this.ocspHandler = verifier.getOcspHandler();
		this.signature = signature;
		
		String signatureId = signature.getId();
		this.id = signatureId;			
		
		// Any failure during the cryptographic check counts as failed integrity and does not abort
		// construction.
		try {
			this.integrity = signature.getSignatureCryptographicVerification()
					.isSignatureValid();
		} catch (Exception e) {
			this.integrity = false;
		}
		
		// Only the first scope is used; with name N, type T and description D, scope becomes "N
		// (T) D".
		List<SignatureScope> signatureScopes = signature.getSignatureScopes();
		if (signatureScopes != null && !signatureScopes.isEmpty()) {
			SignatureScope signatureScope = signatureScopes.get(0);
			if (signatureScope.getType() != null) {
				scopeType = signatureScope.getType().name();
			}
			
			OriginalIdentifierProvider tokenIdentifierProvider = 
					new OriginalIdentifierProvider();
			
			scope = signatureScope.getName(tokenIdentifierProvider) + 
					(scopeType != null ? " ("+scopeType+")" : "") + " " +
					signatureScope.getDescription(tokenIdentifierProvider);
		
		}
		
		// Stored in the signatureLevel field declared further down; validateSignatureResult
		// rejects the result with ERR_SIGNATURE_LEVEL when this is null.
		signatureLevel = signature.getDataFoundUpToLevel();
		commitmentTypeIndications = signature.getCommitmentTypeIndications();
		// If reading the policy fails, the error is logged and added to errors, construction goes
		// on, and policy stays null.
		try {
			policy = signature.getSignaturePolicy();
		} catch (Exception e1) {
			log.error(e1);
			errors.add(e1);
		}
		fileName = signature.getFilename();			
		signingTime = signature.getSigningTime();

		// The encryption and signature algorithms are used without a null check, so a missing one
		// throws NullPointerException here; the digest algorithm may be absent, in which case the
		// three hash fields stay null.
		encryptionAlgorithm = signature.getEncryptionAlgorithm().getName();
		encryptionAlgorithmOid = signature.getEncryptionAlgorithm().getOid();
		
		if (signature.getDigestAlgorithm() != null) {
			hashAlgorithm = signature.getDigestAlgorithm().getJavaName();
			hashAlgorithmOid = signature.getDigestAlgorithm().getOid();
			hashAlgorithmXmlId = signature.getDigestAlgorithm().getUri();
		}				
		signAlgorithm = signature.getSignatureAlgorithm().getJCEId();
		signAlgorithmXmlId = signature.getSignatureAlgorithm().getUri();
		
		coversWholeDocument = integrity;
		// Looks up the diagnostic entry with the same id and uses it without a null check.
		SignatureWrapper signatureWrapper = reports.getDiagnosticData().getSignatureById(signatureId);
		if (signatureWrapper.isPolicyPresent()) {
			policyValidation = new PolicyValidationResultImpl(
					signatureWrapper.isPolicyDigestValid(),
					signatureWrapper.getPolicyProcessingError(),
					signatureWrapper.getPolicyId(), signatureWrapper.getPolicyDescription(),
					signatureWrapper.getPolicyUrl());
		}
		
		reason = signatureWrapper.getReason();
		// location holds the country name from the diagnostic data.
		location = signatureWrapper.getCountryName();
		
		// A reason found together with a policy or with commitment types is only recorded as an
		// error code; construction goes on.
		if (reason != null) {
			if (policy != null)
				errors.add(new Exception("ERR_REASON_AND_POLICY"));
			if ( commitmentTypeIndications != null && !commitmentTypeIndications.isEmpty())
				errors.add(new Exception("ERR_REASON_AND_COMMITMENTS"));
				
		}
		
		reports.getDetailedReportJaxb().getSemantic()
			.forEach( semantic -> semanticsMap.put(semantic.getKey(),semantic.getValue()));
		
		DetailedReport detailedReport = reports.getDetailedReport();
		
		// These DSS indications drive the TOTAL_PASSED and sub-indication checks in
		// validateSignatureResult.
		this.validationIndication = detailedReport.getFinalIndication(signatureId);
		this.validationSubIndication = detailedReport.getFinalSubIndication(signatureId);
		this.longTermValidationIndication = detailedReport.getLongTermValidationIndication(signatureId);
		
		// infos and warnings are Sets, so repeated messages collapse into one; errors is a List,
		// so repeated error messages are all kept.
		this.infos = detailedReport.getAdESValidationInfos(signatureId).stream()
				.map(Message::getValue)
				.collect(Collectors.toSet());
		
		this.warnings = detailedReport.getAdESValidationWarnings(signatureId).stream()
				.map(Message::getValue)
				.collect(Collectors.toSet());
		
		this.errors.addAll(detailedReport.getAdESValidationErrors(signatureId).stream()
				.map(Message::getValue)
				.map(Exception::new)
				.collect(Collectors.toList()));
		
		// When DSS found no signing certificate, the chain and its status stay null, and
		// validateSignatureResult later fails with ERR_NO_SIGN_CERT.
		CertificateToken signingCertificateToken = signature.getSigningCertificateToken();
		if (signingCertificateToken != null) {
			List<CertificateToken> certificates = 
					verifier.getTrustedCertSources().getCertificates();
			buildCertificateChain(signingCertificateToken, certificates, doOCSPValidation);
			signCert = signingCertificateToken.getCertificate();
			
			Set<RevocationToken<OCSP>> allRevocationTokens = 
					signature.getOCSPSource().getAllRevocationTokens();
			
			// Goes through every OCSP token embedded in the signature; if none matches, ocspResult
			// stays null.
			matchSignCertOCSPResponse(signCert, allRevocationTokens);
			

		}
		
		// Archive timestamps take priority; for example, with two archive timestamps and one
		// signature timestamp, only the first archive timestamp is kept.
		List<TimestampToken> archiveTimestamps = signature.getArchiveTimestamps();
		List<TimestampToken> signatureTimestamps = signature.getSignatureTimestamps();
		try {
			TimestampToken timestampToken = null;
			if (archiveTimestamps != null && !archiveTimestamps.isEmpty()) {
				timestampToken = archiveTimestamps.get(0);
			} else if (signatureTimestamps != null && !signatureTimestamps.isEmpty()) {
				timestampToken = signatureTimestamps.get(0);
			}
			
			if (timestampToken != null) {
				TimeStampData tsd = new TimeStampDataImpl(
						timestampToken, null, doOCSPValidation);
				tsData.add(tsd);
			}
		} catch (TSPException e) {
			log.error(e);
		}

	}
	

	@Override
	public void validateSignatureResult() {
		// The checks run in a fixed order and the first failure throws with its code; the earlier
		// null and empty checks are what allow the loops below to read the chain and its status
		// safely.
		if (!this.integrity) 
			throw new ANFVerifySignatureException("ERR_SIGNATURE_INTEGRITY");
		if (this.signatureLevel == null) 
			throw new ANFVerifySignatureException("ERR_SIGNATURE_LEVEL");
		if (this.signAlgorithm == null) 
			throw new ANFVerifySignatureException("ERR_SIGNATURE_ALGORITHM");
		if (this.contentHash == null) 
			throw new ANFVerifySignatureException("ERR_CONTENT_HASH");
		if (this.signingCertificateChain == null)		
			throw new ANFVerifySignatureException("ERR_NO_SIGN_CERT");		
		if (this.signingCertificateChain == null || this.signingCertificateChain.length == 0) 
			throw new ANFVerifySignatureException("ERR_NO_SIGN_CERT");
		if (this.signingCertificateChainStatus == null || this.signingCertificateChainStatus.size() == 0) 
			throw new ANFVerifySignatureException("ERR_NO_SIGN_CERT_STATUS");
		
		// Any indication other than TOTAL_PASSED fails, including a null one.
		if (this.validationIndication != Indication.TOTAL_PASSED)
			throw new ANFVerifySignatureException("ERR_INVALID_INDICATION:"+this.validationIndication);
		
		if (this.modified || this.modifications > 0)
			throw new ANFVerifySignatureException("ERR_MODIFICATIONS");
		
		// Any sub-indication at all fails, and its enum name becomes the exception message.
		if (this.validationSubIndication != null)
			throw new ANFVerifySignatureException(this.validationSubIndication.name());
		
		
		// The reference time is the OCSP producedAt time when there is an OCSP result, otherwise
		// the generation time of the first timestamp in tsData; the signingTime field is not used
		// here.
		Date signTime = null;
		if (this.ocspResult != null) {
			if (!this.ocspResult.isValid())
				throw new ANFVerifySignatureException("ERR_INVALID_OCSP_RESP");
			
			signTime = this.ocspResult.getProducedAt();
		}
		
		if (this.tsData != null && !this.tsData.isEmpty()) {			
			for (TimeStampData timeStampData : this.tsData) {
				// The validity and sign-time checks apply only to entries flagged as signature
				// timestamps, while the certificate chain checks below apply to every entry.
				if (timeStampData.isTimeStampSignature()) {
					if (!timeStampData.isValidateTimeStamp() || !timeStampData.isVerifyTimeStamp())
						throw new ANFVerifySignatureException("ERR_INVALID_TIMESTAMP");
					if (!timeStampData.isVigentOnSignTime())
						throw new ANFVerifySignatureException("ERR_INVALID_TIMESTAMP");
				}
				
				Date timestampTime = timeStampData.getTst().getTimeStampInfo().getGenTime();
				// Only fills signTime when it is still empty, so an OCSP producedAt time takes
				// priority over any timestamp time.
				if (signTime == null)
					signTime = timestampTime;

				List<CertStatus> chainStatus = timeStampData.getTimeStampCertificateChainStatus();
				for (CertStatus status : chainStatus) {
					X500Principal cert = status.getCert().getSubjectX500Principal();
					if (cert == null)
						throw new ANFVerifySignatureException("ERR_NO_CERT_IN_CHAIN");
					
					if (!status.isVerified())
						throw new ANFVerifySignatureException("ERR_INVALID_CERT:"+cert);
					
					if (status.getOcspValidationResult() == null || 
						!status.getOcspValidationResult().isValid()) {
						
						throw new ANFVerifySignatureException("ERR_INVALID_CERT_STATUS:"+cert);
					}
					
					Date revocationTime = status.getRevocationTime();
					// A timestamping certificate revoked strictly before the generation time
					// fails; one revoked at or after that time is accepted.
					if (revocationTime != null && revocationTime.before(timestampTime)) {
						throw new ANFVerifySignatureException("ERR_TSU_CERT_REVOKED_ON_SIGN_TIME:"+cert);
					}
										
				}
			}
		}
		

		for (CertStatus status : this.signingCertificateChainStatus) {
			X500Principal cert = status.getCert().getSubjectX500Principal();
			if (cert == null) 
				throw new ANFVerifySignatureException("ERR_NO_CERT_IN_CHAIN");

			if (!status.isVerified()) 
				throw new ANFVerifySignatureException("ERR_INVALID_CERT:"+cert);
			
			// checkValidity tests against the current clock; a failure is accepted when a
			// reference signTime exists and rejected only when there is none.
			try {
				status.getCert().checkValidity();
			} catch (Exception e) {	
				if (signTime == null)
					throw new ANFVerifySignatureException("ERR_EXPIRED_INDETERMINATE_SIGN_TIME");
			}
						
			if (status.getOcspValidationResult() == null || 
				!status.getOcspValidationResult().isValid()) {
				
				throw new ANFVerifySignatureException("ERR_INVALID_CERT_STATUS:"+cert);
			}
			
			// A revocation strictly before signTime fails, a revocation at or after signTime
			// passes, and any revocation with no signTime fails.
			Date revocationTime = status.getRevocationTime();
			if (signTime == null && revocationTime != null)
				throw new ANFVerifySignatureException("ERR_REVOKED_INDETERMINATE_SIGN_TIME");
			if (revocationTime != null && revocationTime.before(signTime)) {
				throw new ANFVerifySignatureException("ERR_CERT_REVOKED_ON_SIGN_TIME:"+cert);
			}		
		}
	
	}

	
	/**
	 *
	 * Encuentra el token OCSP que se refiere al certificado de firma, y 
	 * así poder obtener el resultado de la validación.
	 *
	 * @param signCert el certificado de firma
	 * @param allRevocationTokens la lista de tokens OCSP
	 */
	private void matchSignCertOCSPResponse(
			X509Certificate signCert, 
			Set<RevocationToken<OCSP>> allRevocationTokens) {

		// Each token is decoded into a BasicOCSPResp and validated by the handler; getFinalCert
		// returning -1 means the responder chain has no final certificate to compare. The first
		// responder whose issuer DN bytes equal the signing certificate's issuer DN wins and ends
		// the loop. Tokens that fail to decode are logged and skipped.
		for (RevocationToken<OCSP> ocspToken : allRevocationTokens) {
			try {
				OCSPResp ocspResp = new OCSPResp(ocspToken.getEncoded());
				BasicOCSPResp responseResponse = (BasicOCSPResp)ocspResp.getResponseObject();
				OCSPValidationResult ocspResult = ocspHandler.getValidationResult(responseResponse);
				X509Certificate[] ocspChain = ocspResult.getResponderCertChain();
				int ocspFinal = CertUtils.getFinalCert(ocspChain);
				if (ocspFinal != -1) {
				
					X509Certificate ocspCert = ocspChain[ocspFinal];
					
					if (Arrays.equals(ocspCert.getIssuerX500Principal().getEncoded(), 
							signCert.getIssuerX500Principal().getEncoded())		
							) {
						
						this.ocspResult = ocspResult;
						break;
					}
				}
				
				System.out.println(responseResponse);
				
			} catch (IOException | OCSPException e) {
				log.error(e);
			}
		}
		
		System.out.println(allRevocationTokens);
	}
	
	/**
	 *
	 * Encuentra la respuesta OCSP que se refiere al certificado de firma, y 
	 * así poder obtener el resultado de la validación.
	 *
	 * @param signCert el certificado de firma
	 * @param containedOCSPResponses la lista de respuestas OCSP
	 */
	@SuppressWarnings("unused")
	private void matchOcspToSignCert(
			X509Certificate signCert, 
			List<BasicOCSPResp> containedOCSPResponses) {

		// Uses the same matching rule as matchSignCertOCSPResponse, but on responses already
		// parsed, skipping responders with no final certificate; the first match is kept and ends
		// the loop.
		for (BasicOCSPResp basicOCSPResp : containedOCSPResponses) {
			OCSPValidationResult ocspResult = ocspHandler.getValidationResult(basicOCSPResp);
			X509Certificate[] ocspChain = ocspResult.getResponderCertChain();
			int ocspFinal = CertUtils.getFinalCert(ocspChain);
			if (ocspFinal == -1)
				continue;
			
			X509Certificate ocspCert = ocspChain[ocspFinal];
			
			if (Arrays.equals(ocspCert.getIssuerX500Principal().getEncoded(), 
					signCert.getIssuerX500Principal().getEncoded())		
					) {
				
				this.ocspResult = ocspResult;
				break;
			}
			
		}
	}


	/**
	 * Construye la cadena de certificación del certificado de firma.
	 *
	 * @param signingCertificateToken el token del certificado de firma
	 * @param certificates todos los certificados disponibles
	 * @param doOCSPValidation indica si se debe hacer la validación OCSP
	 */
	protected void buildCertificateChain(
			final CertificateToken signingCertificateToken,
			final List<CertificateToken> certificates, 
			final boolean doOCSPValidation) {

		// The signing certificate always goes first; a self-signed signing certificate gives a
		// one-element chain.
		List<X509Certificate> certs = new ArrayList<X509Certificate>();

		X509Certificate signCert = signingCertificateToken.getCertificate();
		certs.add(signCert);
		
		X509Certificate issuer = signCert;
		// Each step looks for the issuer first among the trusted certificates, then through
		// CertUtils; for example, a leaf whose intermediate is among the trusted sources and whose
		// root is self-signed gives [leaf, intermediate, root].
		while (issuer != null && !CertUtils.isSelfSigned(issuer)) {
			X509Certificate nextIssuer = findIssuer(issuer, certificates);
			if (nextIssuer == null) 
				nextIssuer = CertUtils.getIssuerCertificate(issuer); 
			
			if (nextIssuer != null)
				certs.add(nextIssuer);
					
			issuer = nextIssuer;
		}		

		signingCertificateChain = new X509Certificate[certs.size()];
		certs.toArray(signingCertificateChain);
		// The chain status always comes from verifyCertificateChain; the OCSP results below only
		// add to the entries it returned.
		signingCertificateChainStatus = 
				ocspHandler.verifyCertificateChain(signingCertificateChain);

		if (doOCSPValidation) {
			List<CertStatus> statusList = 
					ocspHandler.validateOCSPCertificateChain(signingCertificateChain);
			
			// OCSP results are merged index by index only when both lists have the same length; if
			// the sizes differ, they are dropped. Only non-null responses and statuses overwrite
			// the existing entries.
			if (statusList.size() == signingCertificateChainStatus.size()) {
				for (int i = 0; i < statusList.size(); i++) {					
					CertStatus certStatus = statusList.get(i);
					if (certStatus.getOcspResponse() != null) {
						this.signingCertificateChainStatus.get(i).setOcspResponse(certStatus.getOcspResponse());
					}
					if (certStatus.getStatusOCSP() != null) {
						this.signingCertificateChainStatus.get(i).setStatusOCSP(certStatus.getStatusOCSP());
					}
				}
			}
		}		
	}


	
	
	
	/**
	 *
	 * Busca el certificado del emisor. 
	 *
	 * @param cert el certificado a verificar
	 * @param allCerts la lista de todos los certificados
	 * @return el emisor, o null si no se encuentra
	 */
	private X509Certificate findIssuer(
			final X509Certificate cert,
			final List<CertificateToken> allCerts) {

		// A linear scan that returns the first certificate, in list order, that CertUtils accepts
		// as the issuer.
		for (CertificateToken certificateToken : allCerts) {
			if (CertUtils.isIssuer(cert, certificateToken.getCertificate())) {
				return certificateToken.getCertificate();
			}
		}

		return null;
	}
	
	
	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public boolean isIntegrity() {
		return this.integrity;
	}

	@Override
	public X509Certificate[] getSigningCertificateChain() {
		return this.signingCertificateChain;
	}

	
	@Override
	public List<CertStatus> getSigningCertificateChainStatus() {
		return this.signingCertificateChainStatus;
	}
	
	@Override
	public boolean isCoversWholeDocument() {
		return this.coversWholeDocument;
	}

	
	@Override
	public List<Throwable> getErrors() {
		return this.errors;
	}

	@Override
	public List<TimeStampData> getTsData() {
		return this.tsData;
	}	

	/**
	 * Replacing the result also changes the reference time that validateSignatureResult takes from
	 * producedAt.
	 */
	@Override
	public void setOcspResult(OCSPValidationResult ocspResult) {
		this.ocspResult = ocspResult;
	}
	
	@Override
	public boolean isQualifiedIssuer() {
		
		// A return of -1 means the chain has no final certificate, which is reported as
		// ERR_SIGN_CERT_NOT_FOUND.
		int finalCert = CertUtils.getFinalCert(signingCertificateChain);
		if (finalCert == -1) {
			throw new ANFCertificateException("ERR_SIGN_CERT_NOT_FOUND");
		}
		X509Certificate certificate = signingCertificateChain[finalCert];
		
		X509Certificate issuerCertificate = 
				CertUtils.getIssuerCertificate(this.signingCertificateChain, certificate);

		// Si no se ha buscado aún el certificado en la TSL, se busca en ese momento
		if (tslInfo == null) {
			TSLController tslController = new TSLController();		
			// Si no tiene emisor, tampoco puede haber sido emitido por un QTSP
			if (issuerCertificate != null) {
				try {
					tslInfo = tslController.validateSignCertificateChain(
							this.signingCertificateChain);				
				} catch (Throwable e) {
					log.error(e);
				}
			}
		}
		
		if (tslInfo == null) return false;			

		try {
			X509Certificate issuer = tslInfo.getTslIdCertificate();
			
			// The certificate found in the TSL counts as this issuer only when the two
			// certificates' signature values are byte-for-byte equal; a null issuer or any error
			// during the comparison results in false.
			return (issuer != null && 
					Arrays.equals(issuer.getSignature(), issuerCertificate.getSignature()));
			
		} catch (Throwable e) {
			log.error(e);
		}
		
		return false;
	}

	
	@Override
	public void setCoversWholeDocument(boolean coversWholeDocument) {
		this.coversWholeDocument = coversWholeDocument;
	}


	@Override
	public void setIntegrity(boolean integrity) {
		this.integrity = integrity;
	}

	@Override
	public String getSignAlgorithm() {
		return signAlgorithm;
	}

	@Override
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	@Override
	public String getHashAlgorithmOid() {
		return hashAlgorithmOid;
	}

	@Override
	public byte[] getContentHash() {
		return contentHash;
	}

	@Override
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	@Override
	public String getSignAlgorithmXmlId() {
		return signAlgorithmXmlId;
	}


	@Override
	public String getEncryptionAlgorithmOid() {
		return encryptionAlgorithmOid;
	}


	@Override
	public String getHashAlgorithmXmlId() {
		return hashAlgorithmXmlId;
	}


	/**
	 * Obtiene el buscador de algoritmos de hashing.
	 *
	 * @return el buscador.
	 */
	public DefaultDigestAlgorithmIdentifierFinder getAlgNameFinder() {
		// Returns null for instances built with the id-and-integrity constructor.
		return algNameFinder;
	}

	@Override
	public Date getSigningTime() {
		return signingTime;
	}

	@Override
	public String getFileName() {
		return fileName;
	}


	/**
	 * Pone el hash calculado.
	 *
	 * @param contentHash el hash calculado
	 */
	protected void setContentHash(byte[] contentHash) {
		this.contentHash = contentHash;
	}
	
	/**
	 * Stays null after the id-and-integrity constructor, in which case both getSignatureLevel and
	 * getSignatureForm throw NullPointerException.
	 */
	protected SignatureLevel signatureLevel;	
	
	@Override
	public String getSignatureLevel() {
		return this.signatureLevel.name();
	}
	
	@Override
	public String getSignatureForm() {
		return this.signatureLevel.getSignatureForm().name();
	}
	
	
	public SignatureLevel getSignatureLevelEnum() {
		return this.signatureLevel;
	}
	
	
	@Override
	public String getScope() {
		return scope;
	}
	
	
	@Override
	public String getScopeType() {
		return scopeType;
	}

	
	@Override
	public ByteRange getSignatureByteRange() {
		return signatureByteRange;
	}
	

	@Override
	public List<CommitmentTypeIndication> getCommitmentTypeIndications() {
		return commitmentTypeIndications;
	}
	
	@Override
	public SignaturePolicy getPolicy() {
		return policy;
	}
	

	@Override
	public Set<String> getInfos() {
		return this.infos;
	}

	@Override
	public Set<String> getWarnings() {
		return this.warnings;
	}

	@Override
	public PolicyValidationResult getPolicyValidation() {
		return this.policyValidation;
	}

	@Override
	public Indication getValidationIndication() {
		return this.validationIndication;
	}

	@Override
	public SubIndication getValidationSubIndication() {
		return this.validationSubIndication;
	}



	
	/**
	 *
	 * Pone el contenido original de la firma.
	 *
	 * @param originalContent contenido original.
	 */
	public void setOriginalContent(DSSDocument originalContent) {
		this.originalContent = originalContent;
	}


	/**
	 *
	 * Devuelve null si no hay original content.
	 *
	 * @return el contenido firmado, o null
	 */
	@Override
	public InputStream getSignedContent() {
		// A new stream is opened on each call, and the caller is responsible for closing it.
		if (this.originalContent != null)
			return originalContent.openStream();

		return null;
	}


	@Override
	public boolean isModified() {
		return this.modified;
	}


	@Override
	public int getModifications() {
		return this.modifications;
	}


	@Override
	public SignaturePackaging getSignaturePackaging() {
		return this.signaturePackaging;
	}



}
