package com.renmetia.cryptotoken.sign.cert;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.sign.exception.CertificateValidityException;
import com.renmetia.cryptotoken.api.sign.exception.IssuerCertNotInTSLException;
import com.renmetia.cryptotoken.api.sign.exception.NoSigningCertFoundInChain;
import com.renmetia.cryptotoken.api.sign.exception.SelfSignedCertificateException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.json.TSLCertificateValidation;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.ocsp.OCSPHandlerFactory;
import com.renmetia.cryptotoken.tsl.TSLController;
import com.renmetia.cryptotoken.utils.DatosPersonales;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

public class SignatureCertValidation {
	private final static Logger log = Logger.getLogger(SignatureCertValidation.class);
	private X509Certificate[] chain;
	private X509Certificate certificate;
	private X509Certificate issuerCertificate;
	private boolean ocsp;
	private boolean validateTSL = false;
	private TSLController tslController;
	private CredentialsController credentialsController;
	private Date lastCheck = null;

	public SignatureCertValidation(
			TSLController tslController,
			CredentialsController credentialsController,
			X509Certificate[] chain,
			boolean validateTSL,
			boolean ocsp
			){
		this.tslController = tslController;
		this.credentialsController = credentialsController;
		this.chain = chain;
		this.validateTSL = validateTSL;
		this.ocsp = ocsp;
	}

	public void validateSignCert(){
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -5); //lastCheck + 5 min
		//validar sino se ha hecho o despues de 5 min
		if(lastCheck == null || lastCheck.before(cal.getTime())){
			//validación de cadena.
			if(null == chain ){
				throw new NoSigningCertFoundInChain();
			}
			certificate = chain[CertUtils.getFinalCert(chain)];
			if(null == certificate ){
				throw new NoSigningCertFoundInChain();
			}
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException | CertificateNotYetValidException e1) {
				throw new CertificateValidityException(e1);
			}
			//comprobación de certificado autofirmado.
			if(CertUtils.isSelfSigned(certificate)){
				throw new SelfSignedCertificateException();
			}
			credentialsController.sendAuthURL(certificate);
			if(ocsp){
				OCSPHandlerFactory.ocspHandler().validateOCSP(chain);
			}
			//ISSUER...
			issuerCertificate = CertUtils.getIssuerCertificate(chain, certificate);
			if(validateTSL){
				if(null != tslController
						&& null != issuerCertificate){
					DatosPersonales dp = new DatosPersonales(certificate.getSubjectX500Principal());
					String country = dp.getC();
					if(!"EC".equals(country) && !"PE".equals(country)){
						//Los certificados de Ecuador y Perú no se validan contra el TSL.
						X509Certificate issuer = null;
						try {
							TSLCertificateValidation validation = tslController.validateSignCertificateChain(chain);
							issuer = validation.getTslIdCertificate();
						} catch (Throwable e) {
							log.error(e);
						}
						if(null == issuer){
							throw new IssuerCertNotInTSLException();
						}
					}
				}
			}
			lastCheck = new Date();
		}
	}

	public X509Certificate[] getChain() {
		return chain;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public boolean isOcsp() {
		return true;
	}

	public X509Certificate getIssuerCertificate() {
		return issuerCertificate;
	}

	public boolean isValidateTSL() {
		return validateTSL;
	}

	public void setValidateTSL(boolean validateTSL) {
		this.validateTSL = validateTSL;
	}

	public TSLController getTslController() {
		return tslController;
	}
}
