/*
 * Gets a session by presenting an X.509 client certificate instead of a user password. A caller
 * must first run buildRequestSessionCertificate, which encodes the certificate as text and stores
 * a session request. requestToken then sends that request to the certificate-session endpoint. On
 * success it takes both the token and the user id from the reply, which is why the constructors
 * start with a null user id.
 */
package anf.centralizados.client.client.impl;

import anf.centralizados.core.json.request.RequestSessionCertificate;
import anf.centralizados.core.json.response.ResponseRequestSessionCertificate;
import anf.centralizados.core.json.response.impl.ResponseRequestSessionCertificateImpl;

import com.renmetia.centralizados.converters.CertificateConverter;
import com.renmetia.centralizados.enums.CertFormat;
import com.renmetia.centralizados.error.NullRequestSessionCertificate;
import com.renmetia.centralizados.error.NullTokenException;

import java.security.cert.X509Certificate;

public class CentralClientCertificateImpl extends CentralClientGenericImpl {

	/**
	 * Stays null until buildRequestSessionCertificate runs; requestToken refuses to work without
	 * it.
	 */
	private RequestSessionCertificate requestSessionCertificate;

	public CentralClientCertificateImpl(final String url, final int timeout) {
		// The user id is null at construction and is filled in from the server reply in
		// requestToken.
		super(null, url, timeout);
	}

	public CentralClientCertificateImpl(final String url) {
		super(null, url);
	}

	public void buildRequestSessionCertificate(final X509Certificate certificate, final String url, final String appName, final String appVersion, final String ip, final String computerSerialNumber) throws Exception {
		// Shortcut that encodes the certificate in PEM format.
		buildRequestSessionCertificate(certificate, url, appName, appVersion, ip, computerSerialNumber, CertFormat.PEM);
	}

	public void buildRequestSessionCertificate(final X509Certificate certificate, final String url, final String appName, final String appVersion, final String ip, final String computerSerialNumber, final CertFormat certFormat) throws Exception {
		// The certificate is turned into text using the ENCODE setting inherited from the base
		// class and the chosen format name, and the same values travel inside the request.
		String certText = CertificateConverter.to(certificate, ENCODE.name(), certFormat.name());
		requestSessionCertificate = new RequestSessionCertificate(certText, url, appName, appVersion, ip, computerSerialNumber, ENCODE, certFormat);
		// Clearing the token makes the next requestToken call open a fresh session for the new
		// certificate, instead of reusing one from an earlier certificate.
		token = null;
	}

	@Override
	protected void requestToken(final boolean forceNewToken) {

		// Fails before any network call when no certificate request has been built.
		if(requestSessionCertificate == null) {
			throw new NullRequestSessionCertificate();
		}

		// An existing token is reused unless the caller forces a refresh.
		if(token != null && !forceNewToken) {
			return;
		}

		ResponseRequestSessionCertificate response = execute("/centralizados/api/request-session-certificate/", requestSessionCertificate, ResponseRequestSessionCertificateImpl.class);

		// A success flag with a null result still counts as failure and throws NullTokenException,
		// leaving the previous token and user id untouched.
		if(response.isSuccess() && response.getResult() != null) {
			userId = response.getUserId();
			token = response.getResult();
		} else {
			throw new NullTokenException();
		}
	}
}
