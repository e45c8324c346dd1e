/*
 * Gets a session token from the central service by presenting an X509 certificate instead of a
 * user id and password. buildRequestSessionCertificate must run first to store the certificate and
 * client details. requestToken then posts the certificate bytes with those details as headers, and
 * stores the user id and token from the reply.
 */
package anf.centralizados.client.client.impl.v2;

import anf.centralizados.core.json.request.v2.RequestSessionCertificateV2;
import anf.centralizados.core.json.response.ResponseRequestSessionCertificate;
import anf.centralizados.core.json.response.impl.ResponseRequestSessionCertificateImpl;

import com.renmetia.centralizados.error.NullRequestSessionCertificate;
import com.renmetia.centralizados.error.NullTokenException;
import com.renmetia.centralizados.error.ParseClientSideException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeMap;

public class CentralClientCertificateV2Impl extends CentralClientGenericV2Impl {
	/**
	 * Stays null until buildRequestSessionCertificate runs, and requestToken throws
	 * NullRequestSessionCertificate without it.
	 */
	private RequestSessionCertificateV2 requestSessionCertificate;
	
	public CentralClientCertificateV2Impl(String host, int port) {
		super(null, host, port);
		this.initCache();
	}
	
	public CentralClientCertificateV2Impl(String url) {
		super(null, url);
		this.initCache();
	}
	
	public void buildRequestSessionCertificate(X509Certificate cert, String url, String appName, String appVersion, String ip, String computerSerialNumber) throws Exception {
		this.requestSessionCertificate = new RequestSessionCertificateV2(cert, url, appName, appVersion, ip, computerSerialNumber);
	}
	
	@Override
	protected void requestToken(boolean force) {
		if (this.requestSessionCertificate == null) {
			throw new NullRequestSessionCertificate();
		}
		
		// The certificate check runs first, so a missing request fails even when a token is
		// cached; otherwise a cached token is kept unless force is set.
		if (this.token != null && !force) {
			return;
		}
		
		Map<String, String> headersIn = new TreeMap<String, String>();
		
		headersIn.put("url", this.requestSessionCertificate.url);
		headersIn.put("appName", this.requestSessionCertificate.appName);
		headersIn.put("appVersion", this.requestSessionCertificate.appVersion);
		headersIn.put("ip", this.requestSessionCertificate.ip);
		headersIn.put("computerSerialNumber", this.requestSessionCertificate.computerSerialNumber);
		
		Map<String, String> headersOut = new TreeMap<String, String>();
		// Default error id for a non-200 reply, unless executeDirect writes its own errorId into
		// this map.
		headersOut.put("errorId", "UNKNOW_ERROR");
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The body is a 4-byte big-endian length followed by the DER-encoded certificate, so a
		// 1200-byte certificate gives a 1204-byte body. Closing the stream here flushes the buffer
		// before toByteArray reads it.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream))) {
			byte[] data = this.requestSessionCertificate.cert.getEncoded();
			out.writeInt(data.length);
			out.write(data);
		} catch (Exception e) {
			this.log.catching(e);
			throw new ParseClientSideException();
		}
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int responseCode = this.executeDirect("/centralizados/v2/request-session-certificate/", stream.toByteArray(), headersIn, output, headersOut);
		
		ResponseRequestSessionCertificate response = new ResponseRequestSessionCertificateImpl();
		if (responseCode == 200) {
			response.setSuccess(true);
			
			// A 200 reply holds two modified-UTF-8 strings in this order: the user id, then the
			// token.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
				response.setUserId(in.readUTF());
				response.setResult(in.readUTF());
			} catch (Exception e) {
				this.log.catching(e);
				throw new ParseClientSideException();
			}
		}
		else {
			response.setSuccess(false);
			response.setErrorId(headersOut.get("errorId"));
		}
		
		// A failed reply throws before the fields below change, so the earlier userId and token
		// stay as they were.
		if (!response.isSuccess() || response.getResult() == null) {
			throw new NullTokenException();
		}
		
		// userId comes from the server, since this client is built with a null user id.
		this.userId = response.getUserId();
		this.token = response.getResult();
	}
}
