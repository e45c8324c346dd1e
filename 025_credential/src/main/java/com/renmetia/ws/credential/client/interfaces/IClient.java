/*
 * Declares the credential service operations that Client implements: authorization checks, sending
 * and checking SMS two-factor codes, certificate registration and OTP use. Its default
 * normalizeDate is the date formatter implementers share.
 */
package com.renmetia.ws.credential.client.interfaces;

import com.renmetia.oauth.json.BasicResponse;
import com.renmetia.ws.credential.client.model.AccessAuditObject;
import com.renmetia.ws.credential.client.model.CertificateInfo;
import com.renmetia.ws.credential.client.model.CredentialResponse;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public interface IClient {
	public CredentialResponse checkCredentialAuthorization(AccessAuditObject accessAuditObject, CertificateInfo certificateInfo, String oid, String mac, Date dateRequestPermission);

	public CredentialResponse sendCodeSms(String serialcertificatenumber);

	public CredentialResponse checkCode(int code, String serialcertificatenumber);

	/**
	 * Formats to second precision with no zone suffix, in the JVM default time zone. A new
	 * SimpleDateFormat is made per call because that class is not thread-safe. ParseException is
	 * declared, but formatting does not raise it.
	 */
	default String normalizeDate(Date date) throws ParseException {
		String formatted = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		formatted = dateFormat.format(date);
		return formatted;
	}

	public CredentialResponse registerCredential(X509Certificate cert) throws CertificateEncodingException, IOException;

	public BasicResponse useOtp(X509Certificate cert, String otp) throws IOException;
}
