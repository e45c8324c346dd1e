/*
 * Configures a DSS CommonCertificateVerifier with the given trusted certificate sources,
 * revocation checks for untrusted chains and SignatureAlert handlers for each failure kind. It
 * also sets up online CRL, OCSP and AIA sources, each with its own timeouts. The verifier lazily
 * creates and caches a signature policy provider, which XadesValidatorImpl passes to the DSS
 * validator, and takes an OCSP handler from OCSPHandlerFactory when each instance is built.
 */
package com.renmetia.cryptotoken.sign.verifier;

import com.renmetia.cryptotoken.ocsp.OCSPHandler;
import com.renmetia.cryptotoken.ocsp.OCSPHandlerFactory;
import com.renmetia.cryptotoken.sign.policy.ANFSignaturePolicyProvider;
import com.renmetia.cryptotoken.sign.verifier.error.AlertErrorCode;
import com.renmetia.cryptotoken.sign.verifier.error.SignatureAlert;
import com.renmetia.cryptotoken.sign.verifier.sources.ANFAIASource;
import com.renmetia.cryptotoken.sign.verifier.sources.ANFOnlineOCSPSource;

import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.policy.SignaturePolicyProvider;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.CertificateSource;

public class ANFCertificateVerifier extends CommonCertificateVerifier {

	private ANFSignaturePolicyProvider signaturePolicyProvider;

	/**
	 * Set once per instance when it is created; it is protected, so subclasses can read or replace
	 * it.
	 */
	protected OCSPHandler ocspHandler=OCSPHandlerFactory.ocspHandler();

	public ANFCertificateVerifier(CertificateSource...certSources) {
		this.setTrustedCertSources(certSources);
		// Revocation data is still fetched and checked when a chain doesn't reach a trusted
		// anchor.
		this.setCheckRevocationForUntrustedChains(true);
		// Each alert wraps a distinct AlertErrorCode, so the handler can tell which check failed:
		// expired certificate without proof of existence, invalid signature, invalid timestamp,
		// missing revocation data, not-yet-valid certificate, or revoked certificate.
		this.setAlertOnExpiredCertificate(new SignatureAlert(AlertErrorCode.EXPIRED_CERTIFICATE_NO_POE));
		this.setAlertOnInvalidSignature(new SignatureAlert(AlertErrorCode.INVALID_SIGNATURE));
		this.setAlertOnInvalidTimestamp(new SignatureAlert(AlertErrorCode.INVALID_TIMESTAMP));
		this.setAlertOnMissingRevocationData(new SignatureAlert(AlertErrorCode.MISSING_REVOCATION_DATA));
		this.setAlertOnNotYetValidCertificate(new SignatureAlert(AlertErrorCode.CERTIFICATE_VALIDITY));
		this.setAlertOnRevokedCertificate(new SignatureAlert(AlertErrorCode.CERTIFICATE_REVOKED));
		
		CommonsDataLoader crlDataLoader = new CommonsDataLoader();
		// DSS timeouts are in milliseconds: 30000 allows 30 seconds to connect and between socket
		// reads, and 3000 allows 3 seconds for the response and to obtain a pooled connection.
		crlDataLoader.setTimeoutConnection(30000);
		crlDataLoader.setTimeoutSocket(30000);
		crlDataLoader.setTimeoutResponse(3000);
		crlDataLoader.setTimeoutConnectionRequest(3000);	
		OnlineCRLSource crlSource = new OnlineCRLSource(crlDataLoader);
		this.setCrlSource(crlSource);

		
		// personalizar DataLoader
		OCSPDataLoader commonsHttpDataLoader = new OCSPDataLoader();
		commonsHttpDataLoader.setTimeoutConnection(30000);
		commonsHttpDataLoader.setTimeoutSocket(30000);
		commonsHttpDataLoader.setTimeoutResponse(3000);
		commonsHttpDataLoader.setTimeoutConnectionRequest(3000);	
		OnlineOCSPSource ocspSource = new ANFOnlineOCSPSource(commonsHttpDataLoader);
		// An OCSP response with a wrong nonce raises its own OCSP_INVALID_NONCE alert.
		ocspSource.setAlertOnInvalidNonce(new SignatureAlert(AlertErrorCode.OCSP_INVALID_NONCE));
		this.setOcspSource(ocspSource);

		// Personalizar CertificateSource
		CommonsDataLoader aiaDataLoader = new CommonsDataLoader();
		// AIA downloads of issuer certificates get 3 seconds on every timeout, shorter than the
		// CRL and OCSP loaders.
		aiaDataLoader.setTimeoutConnection(3000);
		aiaDataLoader.setTimeoutConnectionRequest(3000);
		aiaDataLoader.setTimeoutResponse(3000);
		aiaDataLoader.setTimeoutSocket(3000);
		this.setAIASource(new ANFAIASource(aiaDataLoader));
	}

	/**
	 * The provider is built on the first call and the same instance is returned after that, for
	 * the life of this verifier.
	 */
	public SignaturePolicyProvider getSignaturePolicyProvider() {
		if(this.signaturePolicyProvider==null) {
			this.signaturePolicyProvider=new ANFSignaturePolicyProvider();
		}
		return this.signaturePolicyProvider;
		
	}

	public OCSPHandler getOcspHandler() {
		return this.ocspHandler;
	}

}
