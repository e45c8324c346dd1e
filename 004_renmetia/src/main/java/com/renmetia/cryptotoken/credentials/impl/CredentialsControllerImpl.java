/*
 * Checks a certificate with a remote credentials service and decides from the reply whether the
 * certificate is authorised, adding an SMS code round when the service asks for one. The company
 * identifier, the user data from the subject, a machine identifier and the caller's URL audit data
 * go out in one request through a client built from the current `url` and `timeout`.
 * `setUrlAuthInfo` fills the shared `urlAuthInfo`, which `sendAuthURL` needs before it sends
 * anything. Failed replies and SMS confirmation are handed to the `CredentialsHandler`, and errors
 * are reported to it through `handleErrorMessage` before they are rethrown.
 */
package com.renmetia.cryptotoken.credentials.impl;

import com.renmetia.cryptotoken.api.exceptions.CredencialsException;
import com.renmetia.cryptotoken.api.sign.exception.CertificateCredentialException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.credentials.CredentialsHandler;
import com.renmetia.cryptotoken.credentials.URLAuthInfo;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.oid.OIDUtils;
import com.renmetia.cryptotoken.utils.DatosPersonales;
import com.renmetia.oauth.json.BasicResponse;
import com.renmetia.utils.NetworkConfig;
import com.renmetia.utils.SerialUtils;
import com.renmetia.ws.credential.client.enums.TypeCertificate;
import com.renmetia.ws.credential.client.factory.FactoryClient;
import com.renmetia.ws.credential.client.interfaces.IClient;
import com.renmetia.ws.credential.client.model.AccessAuditObject;
import com.renmetia.ws.credential.client.model.CertificateInfo;
import com.renmetia.ws.credential.client.model.CredentialResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * autoauthenticates certificates
 */
public class CredentialsControllerImpl implements CredentialsController {
	private static final Logger log = Logger.getLogger(CredentialsControllerImpl.class);
	/**
	 * Shared audit data for the one-argument check; `sendAuthURL` only contacts the service while
	 * its `isUsable` holds.
	 */
	public URLAuthInfo urlAuthInfo = new URLAuthInfoImpl();
	private CredentialsHandler credentialsHandler;
	/**
	 * Fallback machine identifier, used only when no MAC address and no explicit identifier are
	 * available.
	 */
	private String computerSerialNumber = null;
	/**
	 * Read by `createClientCredentials` on every request, so a `setUrl` call affects the next
	 * request, not earlier clients.
	 */
	private String url = System.getProperty("credential.server.url", "https://credencial.example");
	/**
	 * Passed unchanged to each client the factory builds.
	 */
	private int timeout = 10000;
    
	/**
	 * constructor
	 * @param credentialsHandler
	 */
	public CredentialsControllerImpl(CredentialsHandler credentialsHandler) {
		super();
		this.credentialsHandler = credentialsHandler;
		// Read once here; `setComputerSerialNumber` can replace it later.
		this.computerSerialNumber = SerialUtils.getComputerSerialNumber();
	}
	
    /**
     * cosntructor
     * 
     */
    public CredentialsControllerImpl() {
        // The default handler turns SMS confirmation and failed responses into exceptions instead
        // of asking the user.
        this(new DefaultCredentialsHandler());
    }
    @Override
    public void setUrl(String url) {
    	this.url = url;
    }
    @Override
    public String getUrl() {
    	return url;
    }
    @Override
    public void setTimeout(int timeout) {
    	this.timeout = timeout;
    }
    
	@Override
	public void setUrlAuthInfo(String urlStr, String appName, String version, String ip){
		try {
			if(urlStr != null && !urlStr.isEmpty()) {
				if(!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
					urlStr = "https://" + urlStr;
				urlAuthInfo.setUrl(new URL(urlStr));
			} else {
				urlAuthInfo.setUrl(new URL("http://localhost"));
			}
			urlAuthInfo.setAppName(appName);
			urlAuthInfo.setVersion(version);
			urlAuthInfo.setIp(ip);
			
			log.info("Setting URL INFO [[[url:" + 
					urlStr + ",app:" + appName + 
					",ver:" + version + ",ip:" + ip + "]]]");
			
		} catch (MalformedURLException e) {
			// `new URL` fails before `setUrl` runs, so none of the four fields change when the URL
			// is malformed.
			throw new CredencialsException("ERR_URL_CREDENTIALS", e);
		}
		
	}
	
	@Override
	public void setUrlAuthInfoClear() {
		// With these cleared, `isUsable` is false and `sendAuthURL` only logs.
		urlAuthInfo.setUrl(null);
		urlAuthInfo.setAppName(null);
		urlAuthInfo.setVersion(null);
		urlAuthInfo.setIp(null);
	}
	
	@Override
	public URLAuthInfo getUrlAuthInfo() {
		return urlAuthInfo;
	}
	
	@Override
	public boolean sendURLCrendentials(X509Certificate cert){
		// Uses the identifier from the constructor or setter and the shared `urlAuthInfo`, whose
		// IP may be overwritten below.
		return sendURLCrendentials(cert, computerSerialNumber, urlAuthInfo);
	}

	@Override
	public boolean sendURLCrendentials(X509Certificate cert, String computerSerialNumber, URLAuthInfo url){

		// Only a vector with at least two elements, an OID first and a non-null value second,
		// leads to a service call; every other case returns true.
		ASN1EncodableVector oid = OIDUtils.getCompanyID(cert);
		// only certificates with a company ID are checked
		if(oid != null && oid.size() >= 2){
			if (oid.get(0) instanceof ASN1ObjectIdentifier
					&& oid.get(1)!=null) {

				log.info("autenticando certificado en credenciales: " + cert.getSubjectX500Principal());			
				IClient client = createClientCredentials();
				NetworkConfig networkConfig = NetworkConfig.get();
				// Replaces the IP in the object passed in, which is the shared `urlAuthInfo` when
				// called through the one-argument overload.
				if(networkConfig.getIpAddress() != null) {
					url.setIp(networkConfig.getIpAddress().getHostAddress());
				}
				// prepare params for the request
				AccessAuditObject accessAuditObject = getAccessAuditObject(url);
				log.info("ID de Compania para el certificado a autenticar: " + oid.get(1));
				// convert data from certificate
				CertificateInfo certInfo = getCertInfo(cert);
				try {		
					// Identifier precedence: the MAC address, then the argument, then the field.
					// When all are null, or reading the MAC throws, the check stops with
					// ERR_COMPUTER_MAC_UNAVAILABLE.
					String macAddress;
					try {
						macAddress = networkConfig.getMacAddress();
						if(macAddress != null)
							computerSerialNumber = macAddress;
						if(computerSerialNumber == null) 
							computerSerialNumber = this.computerSerialNumber;
						if(computerSerialNumber == null) {
							throw new CertificateCredentialException("ERR_COMPUTER_MAC_UNAVAILABLE");
						}
					} catch (Throwable e) {
						throw new CertificateCredentialException("ERR_COMPUTER_MAC_UNAVAILABLE");
					}
					String companyOid = oid.get(1).toString();
					log.info("enviando credencial, ID de compania: " + companyOid + 
							", MAC: " + computerSerialNumber + ", user:" + 
							certInfo.getUsername() + ", cert-sn:" + cert.getSerialNumber());
					
					try {
						// The audit object's own timestamp is sent as the request date, so both
						// carry the same time.
						CredentialResponse response = client.checkCredentialAuthorization(accessAuditObject, certInfo, 
								companyOid, computerSerialNumber, accessAuditObject.getDateRequestPermission());	
						log.info("respuesta recibida del servicio de credenciales");
						// With `handleSMS` set, a KO reply whose cause is
						// NEED_SMS_DOBLE_FACTOR_AUTH starts the SMS round instead of failing at
						// once.
						return handleResponse(client, accessAuditObject, certInfo, response, true);
					} catch (Throwable e) {
						// Any failure from the call or from the response handling is rethrown
						// keeping only its message, so `handleErrorMessage` can look it up as a
						// configuration key.
						log.error(e);
						throw new CertificateCredentialException(e.getMessage());
					}
				} catch(Throwable t) {
					// The handler is told first, then the same throwable still reaches the caller.
					handleErrorMessage(t);
					throw t;
				}				
			}
		} else {
			// if the certificate does not have OIDs we don't check it
			return true;
		}
		// Reached when the vector has two elements but fails the type test above.
		return true;
	}

	@Override
	public void checkCode(String code, X509Certificate cert) {
		CertificateInfo certInfo = getCertInfo(cert);
		String serialNumber = certInfo.getSerialCert();
		checkCode(code, serialNumber);
	}

	@Override
	public void checkCode(String code, String serialNumber) {
		IClient client = createClientCredentials();
		// `Integer.valueOf` throws `NumberFormatException` on non-numeric input, and leading zeros
		// are lost ("0123" is sent as 123).
		CredentialResponse resp = client.checkCode(Integer.valueOf(code), serialNumber);
		if(resp.isSucceded()){
			// The cause is checked before the value, so OUT_OF_CHECKING_TIME fails the check even
			// when the value is not KO.
			if (resp.getResult().getCause().name().equals("OUT_OF_CHECKING_TIME")){ 
				throw new CertificateCredentialException(resp.getResult().getCause().name());
			} else {
				if (resp.getResult().getValue().equals("KO")) {
					throw new CertificateCredentialException("ERR_WRONG_CODE");

				} else {
					log.info("CODE SMS OK " + serialNumber);	
				}

			}			
		} else {
			// The cause message joins cause, type and server error with colons.
			throw new CertificateCredentialException("ERR_CREDENTIAL_RESPONSE_FAILED", 
					new Exception(resp.getResult().getCause() + ":" + resp.getResult().getType() + ":" + resp.getResult().getServerError().name()));
		}
	}
	
	@Override
	public void useOtp(X509Certificate cert, String otp) {
		BasicResponse resp = null;
		try {
			// Transport errors become unchecked, and an unsuccessful reply raises with the
			// service's error text.
			resp = createClientCredentials().useOtp(cert, otp);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if(!resp.isSuccess()) {
			throw new RuntimeException(resp.getError());
		}
	}
	
	/**
	 * convert data from certificate
	 * @param cert certificate
	 * @return certificate information
	 */
	private CertificateInfo getCertInfo(X509Certificate cert) {
		// parsing related data for the request
		DatosPersonales dp = new DatosPersonales(cert.getSubjectX500Principal());
		// PF wins when both tests match, and PF is also the fallback when neither matches.
		TypeCertificate certType = OIDUtils.isPF(cert) ? TypeCertificate.PF : OIDUtils.isRLPJ(cert) ? TypeCertificate.RLPJ : TypeCertificate.PF;
		// The username is the given name alone. The full name joins given name and surname and is
		// trimmed, e.g. "Ana" and "Ruiz" give "Ana Ruiz", and an empty surname leaves "Ana".
		String username = dp.getGIVENNAME().trim(); 
		String fullName = (dp.getGIVENNAME() + " " + dp.getSURNAME()).trim();
		CertificateInfo certInfo = new CertificateInfo(cert.getSerialNumber()
				.toString(), cert.getNotBefore(), cert.getNotAfter(),
				fullName, 
				username, 
				certType, dp.getEMAILADDRESS());
		return certInfo;
	}

	/**
	 * prepare values for the request
	 * @param url url information
	 * @return 
	 */
	private AccessAuditObject getAccessAuditObject(URLAuthInfo url) {
		// One timestamp is taken per request and reused as the request date in
		// `sendURLCrendentials`.
		Date date = new Date();
		String urlStr = (url.getUrl()==null) ? "http://localhost" : url.getUrl().toString(); // set "http://localhost" if url is null
		AccessAuditObject accessAuditObject = new AccessAuditObject(urlStr,
				url.getVersion(), url.getIp(), url.getAppName(), date);
		return accessAuditObject;
	}

	/**
	 * create access to credentials auth service
	 * @return
	 */
	private IClient createClientCredentials(){
		// A new client is built for each request, so it always uses the current `url` and
		// `timeout`.
		FactoryClient factoryClient = new FactoryClient();
		return factoryClient.getClient(url, timeout);
	}

	/**
	 * prepare error message to display
	 * @param error
	 */
	private void handleErrorMessage(Throwable error) {
		// The message is used as a key into the configuration texts; null and "NO_ERROR" are not
		// reported. An untranslated key "ERR_X" with cause message "timeout" becomes "ERROR:ERR_X:
		// timeout".
		String message = error.getMessage();  // obtener el mensaje de error de Configuraciones.
		if(message != null) {
			if(!message.equals("NO_ERROR")) {
				String info = Confis.get().getString(message);
				if(info == null || info.isEmpty()){
					info = "ERROR:" + message;
				}
				if(error.getCause() != null) {
					info += ": " + error.getCause().getMessage();
				}
				credentialsHandler.onError(error, info);
				log.error(error);
			}
		}
	}

	/**
	 * Handles response from credentials server when it fails or succeeds
	 * @param client client service for credential auth
	 * @param accessAuditObject audit information
	 * @param certInfo certificate information
	 * @param response service response
	 * @param handleSMS if request smh code
	 * @return true if certificate is authenticated after response handler
	 */
	private boolean handleResponse(IClient client, AccessAuditObject accessAuditObject,
			CertificateInfo certInfo, CredentialResponse response, boolean handleSMS) {
		// Stays false when the reply is neither failed nor succeeded, or when `onFailedResponse`
		// returns without throwing.
		boolean success = false;
		if (response.isFailed()) {
			log.info("credential response failed");
			credentialsHandler.onFailedResponse(response);
		} else {
			if (response.isSucceded()) {				
				log.info("credential response success: "  
						+ response.getResult().getValue() + ":" + response.getResult().getCause());
				if(response.getResult().getValue().equals("KO"))
				{
					if(handleSMS && response.getResult().getCause()
							.name().equals("NEED_SMS_DOBLE_FACTOR_AUTH")) {					
						// The code goes to the certificate's serial; only a succeeded OK reply
						// hands control to the handler, which must verify the code or throw.
						response = client.sendCodeSms(certInfo.getSerialCert());
						if(response.isSucceded() && response.getResult().getValue().equals("OK")){
							credentialsHandler.onSmsConfirmationSent(client, certInfo);
							success = true;
						} else {
							throw new CertificateCredentialException(response.getResult().getCause().name());
						}
					}
					else
						throw new CertificateCredentialException(response.getResult().getCause().name());
				} else {
					success = true;
				}
			}
		}
		return success;
	}
	
	@Override
	public void sendAuthURL(X509Certificate cert) {		
		// `isUsable` checks app name, version and IP but not the URL; without them no request is
		// made.
		if(urlAuthInfo.isUsable()) {
			if(cert == null)
	        	throw new NullPointerException("certificado es nulo");
			try {
				sendURLCrendentials(cert);
			} catch (Exception e) {
				log.info(e);
				// Any failure is wrapped with the ERR_CREDENTIALS_CERT_AUTH prefix followed by the
				// inner message.
				throw new CertificateCredentialException("ERR_CREDENTIALS_CERT_AUTH:" + e.getMessage(), e);
			}
		} else {
			log.info("NO hay datos de URLInfo para credenciales:" + urlAuthInfo.toString());
		}
	}

	/**
	 * 
	 * @return
	 */
	public CredentialsHandler getCredentialsHandler() {
		return credentialsHandler;
	}

	/**
	 * set response handler
	 * @param credentialsHandler
	 */
	@Override
	public void setCredentialsHandler(CredentialsHandler credentialsHandler) {
		this.credentialsHandler = credentialsHandler;
	}

	@Override
	public void setComputerSerialNumber(String computerSerialNumber) {
		// Replaces the fallback identifier used when no MAC address is found.
		this.computerSerialNumber = computerSerialNumber;
	}

}
