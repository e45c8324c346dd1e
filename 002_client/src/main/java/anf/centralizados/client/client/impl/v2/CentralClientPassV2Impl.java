/*
 * Authenticates against the central service with a user id and password. requestToken sends both
 * as headers to the session endpoint and keeps the reply body as the token. login first asks
 * whether the user exists, then has the server check the credentials, and throws
 * CentralClientError if either step fails. The password given to the constructor or to setPass is
 * used by both calls.
 */
package anf.centralizados.client.client.impl.v2;

import anf.centralizados.client.client.error.CentralClientError;
import anf.centralizados.core.json.response.ResponseBoolean;
import anf.centralizados.core.json.response.ResponseRequestSession;
import anf.centralizados.core.json.response.impl.ResponseBooleanImpl;
import anf.centralizados.core.json.response.impl.ResponseRequestSessionImpl;

import com.renmetia.centralizados.error.NullTokenException;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

public class CentralClientPassV2Impl extends CentralClientGenericV2Impl {
	private String pass;
	
	public CentralClientPassV2Impl(String userId, String pass, String host, int port) {
		super(userId, host, port);
		this.pass = pass;
		this.initCache();
	}
	
	public CentralClientPassV2Impl(String userId, String pass, String url) {
		super(userId, url);
		this.pass = pass;
		this.initCache();
	}
	
	@Override
	protected void requestToken(boolean force) {
		// A cached token is kept unless force is set.
		if (this.token != null && !force) {
			return;
		}
		
		Map<String, String> headersIn = new TreeMap<String, String>();
		
		headersIn.put("userId", this.userId);
		headersIn.put("pass", this.pass);
		
		Map<String, String> headersOut = new TreeMap<String, String>();
		headersOut.put("errorId", "UNKNOW_ERROR");
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ResponseRequestSession response = null;
		// No body is sent and the credentials go only in headersIn; on a 200 reply the whole body
		// is the token.
		int responseCode = this.executeDirect("/centralizados/v2/request-session/", null, headersIn, output, headersOut);
		
		if (responseCode == 200) {
			// The bytes are decoded with the platform default charset.
			response = new ResponseRequestSessionImpl(new String(output.toByteArray()), true, null);
		}
		else {
			response = new ResponseRequestSessionImpl(null, false, headersOut.get("errorId"));
		}
			
		// On a non-200 reply the error id is stored in the response, but the NullTokenException
		// thrown here does not carry it.
		if (!response.isSuccess() || response.getResult() == null) {
			throw new NullTokenException();
		}
		
		this.token = response.getResult();
	}
	
	@Override
	public void login() {
		// The existence check comes first, so a communication failure and an unknown user each
		// give their own message before the credentials are checked.
		ResponseBoolean response = this.existeUsuario();
		if (!response.isSuccess()) {
			throw new CentralClientError("Ha ocurrido un error en la comunicaci\u00f3n con el servidor de certificados centralizados.");
		}
		if (!response.isResult()) {
			throw new CentralClientError("No existe el usuario.");
		}
		
		Map<String, String> headersIn = new TreeMap<String, String>();
		
		headersIn.put("userId", this.userId);
		headersIn.put("pass", this.pass);
		
		Map<String, String> headersOut = new TreeMap<String, String>();
		headersOut.put("errorId", "UNKNOW_ERROR");
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int responseCode = this.executeDirect("/centralizados/v2/login/", null, headersIn, output, headersOut);
		
		// Only the status code decides the result; the reply body is not read.
		if (responseCode == 200) {
			response = new ResponseBooleanImpl(true, true, null);
		}
		else {
			response = new ResponseBooleanImpl(false, false, headersOut.get("errorId"));
		}
			
		if (!response.isSuccess() || !response.isResult()) {
			throw new CentralClientError("No se han podido verificar las credenciales del usuario.");
		}
	}
	
	/**
	 * Changes the password for later requestToken and login calls; a token already held is not
	 * cleared.
	 */
	protected void setPass(String pass) {
		this.pass = pass;
	}
}
