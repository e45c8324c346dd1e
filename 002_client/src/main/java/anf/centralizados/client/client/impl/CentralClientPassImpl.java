/*
 * Authenticates with a user id and password kept in this object. The password is sent with each
 * login, MFA, TOTP and QR call and used to open sessions. requestToken caches the session token
 * and asks the session endpoint only when no token is held or a refresh is forced. A 64-character
 * password is taken as the token directly. The login, MFA, TOTP and QR methods turn any server
 * failure into CentralClientError, and changePassword keeps the stored password in step with a
 * successful change so later sessions use the new one.
 */
package anf.centralizados.client.client.impl;

import anf.centralizados.client.client.error.CentralClientError;
import anf.centralizados.core.json.request.SimpleRequest;
import anf.centralizados.core.json.request.VerifyQRCodeRequest;
import anf.centralizados.core.json.response.ResponseBoolean;
import anf.centralizados.core.json.response.ResponseRequestSession;
import anf.centralizados.core.json.response.StringResponse;
import anf.centralizados.core.json.response.impl.MFATypeResponse;
import anf.centralizados.core.json.response.impl.ResponseBooleanImpl;
import anf.centralizados.core.json.response.impl.ResponseRequestSessionImpl;

import com.renmetia.centralizados.error.NullTokenException;

import java.util.Base64;

public class CentralClientPassImpl extends CentralClientGenericImpl {

	/**
	 * Mutable through setPass, so it always holds the password most recently accepted by
	 * changePassword.
	 */
	private String pass;

	public CentralClientPassImpl(final String userId, final String pass, final String host, final int port) {
		super(userId, host, port);
		this.pass = pass;
	}

	public CentralClientPassImpl(final String userId, final String pass, final String url) {
		super(userId, url);
		this.pass = pass;
	}

	@Override
	public byte[] createQr() {
		// The QR endpoint returns the image as Base64 text, and it is decoded here to raw bytes.
		StringResponse qrCodeResponse = execute("/centralizados/api/totp/qrcode", new SimpleRequest(userId, pass), StringResponse.class);
		if (!qrCodeResponse.isSuccess()) {
			throw new CentralClientError(qrCodeResponse.getErrorId());
		}
		return Base64.getDecoder().decode(qrCodeResponse.getResult());
	}

	@Override
	public boolean verifyTOTP(String totp) {
		ResponseBoolean verifyResponse = execute("/centralizados/api/totp/verify", new VerifyQRCodeRequest(userId, pass, totp), ResponseBooleanImpl.class);
		if (!verifyResponse.isSuccess()) {
			throw new CentralClientError(verifyResponse.getErrorId());
		}
		return verifyResponse.isResult();
	}

	@Override
	public MFATypeResponse checkMFA() {
		// Returns the response object itself on success, so the caller reads the MFA type from it.
		MFATypeResponse verifyResponse = execute("/centralizados/api/mfa-type", new SimpleRequest(userId, pass), MFATypeResponse.class);
		if (!verifyResponse.isSuccess()) {
			throw new CentralClientError(verifyResponse.getErrorId());
		}
		return verifyResponse;
	}

	@Override
	public void login() {
		ResponseBoolean response = execute("/centralizados/api/login/", new SimpleRequest(userId, pass), ResponseBooleanImpl.class);
		// Success alone is not enough: a successful call with a false result also throws. The
		// server error id is appended to the message only when one is present.
		if (!response.isSuccess() || !response.isResult()) {
			throw new CentralClientError("No se han podido verificar las credenciales del usuario." + (response.getErrorId() != null ? "El error es: " + response.getErrorId() : ""));
		}
	}
	
	@Override
	public ResponseBoolean changePassword(final String newPass, final String code) {
		ResponseBoolean response = super.changePassword(newPass, code);
		// The password is replaced only when both flags are true, so a rejected change keeps the
		// old password for later session requests.
		if(response.isSuccess() && response.isResult()) {
			setPass(newPass);
		}
		return response;
	}

	@Override
	protected void requestToken(final boolean forceNewToken) {

		// A held token is reused unless a refresh is forced.
		if(token != null && !forceNewToken) {
			return;
		}

		// A 64-character password is already a session token
		if(token == null && pass != null && pass.length() == 64) {
			token = pass;
			return;
		}
		
		SimpleRequest request = new SimpleRequest(userId, pass);
		
		// Uses the four-argument execute overload with false; the result is cast to the
		// ResponseRequestSession interface.
		ResponseRequestSession response = (ResponseRequestSession) execute("/centralizados/api/request-session/", request, ResponseRequestSessionImpl.class, false);
		
		// As in the certificate client, success with a null result is treated as failure and
		// throws NullTokenException.
		if(response.isSuccess() && response.getResult() != null) {
			token = response.getResult();
		} else {
			throw new NullTokenException();
		}
	}

	/**
	 * Called by changePassword after a confirmed change; protected so subclasses can update the
	 * password too.
	 */
	protected void setPass(final String newPass) {
		pass = newPass;
	}
}
