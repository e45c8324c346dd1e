/*
 * Contract for a controller that sends certificate-based credentials to an authorization URL,
 * checks codes by certificate or by interaction id, applies one-time passwords and reports through
 * a settable CredentialsHandler.
 */
package com.renmetia.cryptotoken.credentials;

import java.security.cert.X509Certificate;

public interface CredentialsController {

	public void setUrlAuthInfo(String url,String appName,String version,String ip);
	/**
	 * Clears the information for the URL authorization
	 */
	public void setUrlAuthInfoClear();
	
	public URLAuthInfo getUrlAuthInfo();
	
	public boolean sendURLCrendentials(X509Certificate certificate);
	void sendAuthURL(X509Certificate certificate);

	/**
	 * Establece el manejador de credenciales.
	 * 
	 * @param credentialsHandler, manejador de credenciales.
	 */
	void setCredentialsHandler(CredentialsHandler credentialsHandler);

	/**
	 * Overload that also takes an authorization code and the URLAuthInfo to use.
	 */
	boolean sendURLCrendentials(X509Certificate certificate, String authorizationCode, URLAuthInfo url);

	public void setComputerSerialNumber(String num);

	void checkCode(String code, X509Certificate certificate);

	void checkCode(String code, String interactionId);

	void useOtp(X509Certificate certificate, String otp);

	void setUrl(String url);

	String getUrl();

	void setTimeout(int timeout);

}
