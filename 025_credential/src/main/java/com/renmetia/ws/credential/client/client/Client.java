/*
 * Implements the credential service client over an inherited HTTP base class. Each call turns its
 * arguments into a body or query string, posts it to a fixed path and wraps the reply. The
 * authorization, SMS and code-check calls go through the private handleRequest, which logs errors
 * and marks the response failed instead of throwing. Registration and OTP use send raw bytes and
 * let exceptions reach the caller.
 */
package com.renmetia.ws.credential.client.client;

import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.client.params.OauthParams;
import com.renmetia.oauth.json.BasicResponse;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.ws.credential.client.exception.ExceptionNullParamsMessage;
import com.renmetia.ws.credential.client.interfaces.IClient;
import com.renmetia.ws.credential.client.model.AccessAuditObject;
import com.renmetia.ws.credential.client.model.CertificateInfo;
import com.renmetia.ws.credential.client.model.CheckCode2FARequest;
import com.renmetia.ws.credential.client.model.CredentialResponse;
import com.renmetia.ws.credential.client.model.OtpRequest;
import com.renmetia.ws.credential.client.model.Send2FARequest;
import com.renmetia.ws.credential.json.model.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;

import org.apache.hc.core5.net.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Client extends AbstractClient implements IClient {

	private static final Logger log = LogManager.getLogger(Client.class);

	public Client(String url, long timeout, OauthParams oauthParams) {
		super(url, 30000l, oauthParams);
	}

	public Client(String url, long timeout) {
		super(url, 30000l);
	}

	/**
	 * Returns a fresh response, which reads as failed, if any argument is null or if building or
	 * sending throws; the null case only logs an ExceptionNullParamsMessage. The body holds just
	 * the certificate serial, and everything else travels in the query string.
	 */
	@Override
	public CredentialResponse checkCredentialAuthorization(AccessAuditObject accessAuditObject, CertificateInfo certificateInfo, String oid, String mac, Date dateRequestPermission) {
		CredentialResponse credentialResponse = new CredentialResponse();
		if (accessAuditObject != null && oid != null && mac != null && certificateInfo != null && dateRequestPermission != null) {
			try {
				String uri = buildURIWithParams(accessAuditObject, certificateInfo, oid, mac, dateRequestPermission);
				credentialResponse = handleRequest(new Send2FARequest(certificateInfo.getSerialCert()), uri);
			} catch (Exception e) {
				// Because Exception is caught here, a null type certificate also ends up returning
				// the unfilled, failed response.
				log.error(e);
			}
		} else {
			log.error(new ExceptionNullParamsMessage());
		}
		return credentialResponse;
	}

	@Override
	public CredentialResponse sendCodeSms(String serialcertificatenumber) {
		return handleRequest(new Send2FARequest(serialcertificatenumber), "/credential/dobleauth/");
	}

	@Override
	public CredentialResponse checkCode(int code, String serialcertificatenumber) {
		return handleRequest(new CheckCode2FARequest(serialcertificatenumber, code), "/credential/checkcode/");
	}

	/**
	 * Decodes reply bytes as trimmed UTF-8 text before mapping them to Response. Only IOException
	 * marks the response failed; any other exception leaves this method. The result is stored
	 * before setSucceded is called.
	 */
	private <R> CredentialResponse handleRequest(R request, String endpoint) {
		CredentialResponse response = new CredentialResponse();
		try {
			Response resp = handleRequest(endpoint, request, Response.class, content -> new String(content, StandardCharsets.UTF_8).trim(), "POST", null);
			response.setResult(resp);
			response.setSucceded();
		} catch (IOException e) {
			log.error(e);
			response.setFailed();
		}
		return response;
	}

	/**
	 * Package-private overload that takes the request date from the audit object rather than from
	 * an argument.
	 */
	String buildURIWithParams(AccessAuditObject accessAuditObject, CertificateInfo certificateInfo, String oid, String mac) throws ParseException {
		return buildURIWithParams(accessAuditObject, certificateInfo, oid, mac, accessAuditObject.getDateRequestPermission());
	}

	/**
	 * The path has no scheme or host, so the string holds only path and query, and that string is
	 * then used as the endpoint. addParameter Base64-encodes every value, and dates are first
	 * formatted by normalizeDate.
	 */
	private String buildURIWithParams(AccessAuditObject accessAuditObject, CertificateInfo certificateInfo, String oid, String mac, Date requestDate) throws ParseException {
		URIBuilder uri = new URIBuilder();
		uri.setPath("/credential/check-authorization/");
		String appName = accessAuditObject.getAppName();
		String appVersion = accessAuditObject.getAppVersion();
		String url = accessAuditObject.getUrl();
		String ipAddress = accessAuditObject.getIpAddress();

		String serialCert = certificateInfo.getSerialCert();
		String dateIssue = normalizeDate(certificateInfo.getDateIssue());
		String dateExpiry = normalizeDate(certificateInfo.getDateExpiry());
		String dateRequestPermission = normalizeDate(requestDate);
		String fullName = certificateInfo.getFullName();
		String username = certificateInfo.getUsername();
		String email = certificateInfo.getEmail();
		// Yields the enum name, PF or RLPJ.
		String typeCertificate = certificateInfo.getTypeCertificate().toString();

		addParameter(uri, "app-name", appName);
		addParameter(uri, "app-version", appVersion);
		addParameter(uri, "serial-cert", serialCert);
		addParameter(uri, "url", url);
		addParameter(uri, "date_issue", dateIssue);
		addParameter(uri, "date_issue", dateIssue);
		addParameter(uri, "date_expiry", dateExpiry);
		addParameter(uri, "full_name", fullName);
		addParameter(uri, "username", username);
		addParameter(uri, "email", email);
		addParameter(uri, "type_certificate", typeCertificate);
		addParameter(uri, "ip-address", ipAddress);
		addParameter(uri, "oid", oid);
		addParameter(uri, "date_request_permission", dateRequestPermission);
		addParameter(uri, "mac", mac);
		return uri.toString();
	}

	// Values are sent Base64-encoded; a null value is sent as an empty string
	private void addParameter(URIBuilder uri, String name, String value) {
		// Example: username jdoe is sent as amRvZQ==, while a null email still adds an email
		// parameter with an empty value.
		if (value != null) {
			value = encodeB64(value);
		} else {
			value = "";
		}
		uri.addParameter(name, value);
	}

	/**
	 * Posts the certificate's encoded bytes with the user-certificate content type and maps the
	 * JSON reply directly; this method sets no success or failure flag.
	 */
	@Override
	public CredentialResponse registerCredential(X509Certificate cert) throws CertificateEncodingException, IOException {
		byte[] resp = handleRawRequest("/credential/register", "POST", "application/x-x509-user-cert", cert.getEncoded());
		return JSONFactory.buildObject(resp, CredentialResponse.class);
	}

	@Override
	public BasicResponse useOtp(X509Certificate cert, String otp) throws IOException {
		log.info("credential {} using otp", cert.getSerialNumber());
		OtpRequest request = new OtpRequest();
		request.setOtp(otp);
		// The serial is sent as decimal text, the same form the log lines print.
		request.setSerial(cert.getSerialNumber().toString());
		byte[] resp = handleRawRequest("/credential/otp/use", "POST", "application/json", JSONFactory.buildJSON(request).getBytes());
		log.info("credential {} otp response: {}", cert.getSerialNumber(), new String(resp));
		return JSONFactory.buildObject(resp, BasicResponse.class);
	}

	private String encodeB64(String string) {
		// getBytes without a charset uses the platform default charset.
		return Base64.getEncoder().encodeToString(string.getBytes());
	}

	public static void main(String[] args) {}
}
