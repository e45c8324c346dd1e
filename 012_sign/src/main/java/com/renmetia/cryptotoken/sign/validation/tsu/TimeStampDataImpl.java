/*
 * Collects the results of validating one timestamp token into a serializable value. These are the
 * TSA certificate chain with a status per certificate, whether the token's signature and imprint
 * check out, and whether the TSA certificate was in force at the stamp's time. Nearly all of this
 * is computed once in the constructor that takes a DSS TimestampToken and time-stamped data; the
 * other two constructors adapt a BouncyCastle token or narrow the verification flag.
 * OperatorCreationException and TSPException from the checks are stored in errors rather than
 * thrown. validateTSACert is the only check that runs later, when called.
 */
package com.renmetia.cryptotoken.sign.validation.tsu;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.ocsp.CertStatus;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.ocsp.OCSPHandler;
import com.renmetia.cryptotoken.ocsp.OCSPHandlerFactory;
import com.renmetia.cryptotoken.sign.validation.TimeStampData;
import com.renmetia.timestamp.services.TimeStampValidator;

import eu.europa.esig.dss.enumerations.TimestampType;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.tsp.TimestampToken;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;

public class TimeStampDataImpl implements TimeStampData, Serializable {

	private static final Logger log = Logger.getLogger(TimeStampDataImpl.class);

	private static final long serialVersionUID = 1L;
	private TimeStampToken tst;
	private X509Certificate[] tsCertificates;
	private X509Certificate tsaCert;
	/**
	 * False when no token, or no embedded BouncyCastle token, is present; the constructor then
	 * skips every check and the other results keep their defaults.
	 */
	private boolean isTimeStampSignature;
	private boolean validateTimeStamp;
	private boolean verifyTimeStamp;
	private List<CertStatus> timeStampCertificateChainStatus;
	protected ArrayList<Throwable> errors = new ArrayList<Throwable>();
	private CMSTimeStampedData timeStampedData;
	/**
	 * Stays false unless an OCSP answer for the TSA certificate shows it good, or revoked only
	 * after the stamp's time.
	 */
	private boolean vigentOnSignTime;
	private Date revocationTime = null;
	private TimestampToken timestampToken;
	private OCSPHandler ocspHandler = OCSPHandlerFactory.ocspHandler();

	public TimeStampDataImpl(TimeStampToken token, CMSTimeStampedData tsdata, boolean doOCSPValidation)
			throws TSPException, IOException, CMSException {
		// Re-reads the BouncyCastle token's encoding as a DSS signature timestamp.
		this(new TimestampToken(token.getEncoded(), TimestampType.SIGNATURE_TIMESTAMP), tsdata, doOCSPValidation);
	}

	public TimeStampDataImpl(TimestampToken timestampToken, boolean verifyTimeStamp, boolean doOCSPValidation)
			throws TSPException {
		this(timestampToken, null, doOCSPValidation);
		// The delegated constructor leaves its computed result in the field, and the AND lets a
		// caller's false force false: computed true with false passed gives false.
		this.verifyTimeStamp = this.verifyTimeStamp && verifyTimeStamp;
	}

	public TimeStampDataImpl(TimestampToken timestampToken, CMSTimeStampedData timeStampedData, boolean doOCSPValidation)
			throws TSPException {

		this.timestampToken = timestampToken;
		this.isTimeStampSignature = timestampToken != null;

		/*
		 * Tengo que verificar que esta firma contenga el tst correctamente
		 */
		if (isTimeStampSignature) {
			this.tst = timestampToken.getTimeStamp();
			this.isTimeStampSignature = tst != null;
			List<X509Certificate> certificates = timestampToken.getCertificates().stream()
					.map(CertificateToken::getCertificate).collect(Collectors.toList());

			tsCertificates = new X509Certificate[certificates.size()];
			certificates.toArray(tsCertificates);
			// The chain is sorted before the final certificate is picked, so that getFinalCert
			// sees an ordered chain.
			tsCertificates = CertUtils.sortChain(tsCertificates);

			int finalCert = CertUtils.getFinalCert(tsCertificates);
			// With no final certificate, tsaCert stays null and vigentOnSignTime is left false.
			if (finalCert != -1) {
				// el ultimo certificado deberia ser el certificado del TSA que sello TST
				this.tsaCert = tsCertificates[finalCert];
				// A DSS token keeps the outcome of this signer check, which isSignatureIntact
				// reports below, so this call has to come first.
				timestampToken.isSignedBy(new CertificateToken(tsaCert));
			}

			// Si solo obtengo una lista de un solo certificado, tengo que ir a buscar el
			// resto de los certificados para armar la cadena.
			if (tsCertificates.length == 1) {
				// finalCert was found in the array before this rebuild and is later used as an
				// index into the rebuilt chain's status list.
				tsCertificates = CertUtils.buildChain(tsCertificates);
			}

			// Gives one status per certificate, matched by position in tsCertificates.
			this.timeStampCertificateChainStatus = ocspHandler.verifyCertificateChain(tsCertificates);

			try {
				if (timestampToken != null && !verifyTimeStamp) {
					// The field is still false at this point, so the result is always computed,
					// and it needs both an intact signature and a valid token.
					this.verifyTimeStamp = timestampToken.isSignatureIntact() && timestampToken.isValid();
				}
				this.validateTimeStamp = TimeStampValidator.validateTimeStamp(tst);

				if (timeStampedData != null) {
					// When time-stamped data is given, checking the stamp against its content
					// replaces the earlier result.
					this.verifyTimeStamp = TimeStampValidator.verifyTimeStamp(this.tst, timeStampedData.getContent());
				}
			} catch (OperatorCreationException | TSPException e) {
				errors.add(e);
			}

			if (doOCSPValidation) {
				List<CertStatus> statusList = ocspHandler.validateOCSPCertificateChain(tsCertificates);
				// OCSP results are merged only when both lists have the same length, matched by
				// index. Only non-null responses and status strings are copied, so a missing OCSP
				// answer keeps the earlier status.
				if (statusList.size() == timeStampCertificateChainStatus.size()) {
					for (int i = 0; i < statusList.size(); i++) {
						CertStatus certStatus = statusList.get(i);
						if (certStatus.getOcspResponse() != null) {
							timeStampCertificateChainStatus.get(i).setOcspResponse(certStatus.getOcspResponse());
						}
						if (certStatus.getStatusOCSP() != null) {
							timeStampCertificateChainStatus.get(i).setStatusOCSP(certStatus.getStatusOCSP());
						}
					}
				}
			}

			System.out.println("finalCert " + finalCert);
			System.out.println("timeStampCertificateChainStatus " + timeStampCertificateChainStatus.size());
			if (finalCert != -1) {
				CertStatus certChainStatus;
				if (finalCert < (this.timeStampCertificateChainStatus.size())) {
					certChainStatus = timeStampCertificateChainStatus.get(finalCert);
					BasicOCSPResp ocspResp = certChainStatus.getOcspResponse();
					System.out.println("ocspResp " + ocspResp);
					if (ocspResp != null) {
						SingleResp[] responses = ocspResp.getResponses();
						System.out.println("responses " + responses.length);
						// Only the first SingleResp is examined.
						if (responses != null && responses.length >= 1) {
							SingleResp response = responses[0];
							CertificateStatus ocspStatus = response.getCertStatus();

							if (ocspStatus != null) {
								// A revoked certificate counts as in force only if revocation is
								// strictly after the stamp's generation time; a revocation at or
								// before it gives false.
								if (ocspStatus instanceof RevokedStatus revokedStatus) {
									revocationTime = revokedStatus.getRevocationTime();
									System.out.println("vigentOnSignTime " + revocationTime + " "
											+ tst.getTimeStampInfo().getGenTime());
									this.vigentOnSignTime = revocationTime.after(tst.getTimeStampInfo().getGenTime());
								} else if (ocspStatus instanceof UnknownStatus) {
									System.out.println("vigentOnSignTime UnknownStatus false");
									this.vigentOnSignTime = false;
								} else {
									System.out.println("vigentOnSignTime Good true");
									this.vigentOnSignTime = true;
								}
							} else {
								if (certChainStatus.getStatusOCSP().contentEquals("Good")) {
									System.out.println("vigentOnSignTime true status Good");
									this.vigentOnSignTime = true;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public TimeStampToken getTst() {
		return tst;
	}

	@Override
	public ArrayList<Throwable> getErrors() {
		return errors;
	}

	@Override
	public X509Certificate[] getTsCertificates() {
		return tsCertificates;
	}

	@Override
	public boolean isTimeStampSignature() {
		return isTimeStampSignature;
	}

	@Override
	public boolean isValidateTimeStamp() {
		return validateTimeStamp;
	}

	@Override
	public boolean isVerifyTimeStamp() {
		return verifyTimeStamp;
	}

	@Override
	public List<CertStatus> getTimeStampCertificateChainStatus() {
		return timeStampCertificateChainStatus;
	}

	@Override
	public CMSTimeStampedData getTimeStampedData() {
		return timeStampedData;
	}

	@Override
	public boolean isVigentOnSignTime() {
		return vigentOnSignTime;
	}

	@Override
	public X509Certificate getTsaCert() {
		return tsaCert;
	}

	@Override
	public Date getRevocationTime() {
		return revocationTime;
	}

	public TimestampToken getTimestampToken() {
		return timestampToken;
	}

	/**
	 * Recomputes the final certificate from the current chain, which may be the rebuilt one, and
	 * checks its signature with its issuer's public key. The result is true only if that check
	 * succeeds; no chain, no final certificate, no issuer or a thrown exception all give false.
	 */
	@Override
	public boolean validateTSACert() {
		boolean isValid = false;
		if (tsCertificates != null) {
			int finalCert = CertUtils.getFinalCert(tsCertificates);
			if (finalCert != -1) {
				X509Certificate cert = tsCertificates[finalCert];
				X509Certificate issuerCertificate = CertUtils.getIssuerCertificate(tsCertificates, cert);
				if (issuerCertificate != null) {
					// valido el certificado de la firma con el de la CA que lo emitio
					try {
						cert.verify(issuerCertificate.getPublicKey());
						isValid = true;
					} catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException
							| NoSuchProviderException | SignatureException e) {
						log.error(e);
						isValid = false;
					}
				}
			}
		}

		return isValid;

	}

}
