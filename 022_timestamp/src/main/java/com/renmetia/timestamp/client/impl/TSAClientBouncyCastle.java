/*
 * Posts an already-encoded time-stamp query to the configured URL and returns the raw response
 * body; it neither builds nor parses the request itself. The URL, credentials and digest name are
 * set at construction. getMessageDigest supplies a digest of the configured algorithm, and
 * getTSAResponse does the exchange.
 */
package com.renmetia.timestamp.client.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Cliente RFC 3161 basico: envia la solicitud por HTTP POST a la TSA (con autenticacion
 * Basic si hay usuario y clave) y devuelve la respuesta.
 */
public class TSAClientBouncyCastle {

	protected String tsaURL;

	protected String tsaUsername;

	protected String tsaPassword;

	protected int tokenSizeEstimate;

	protected String digestAlgorithm;

	protected DefaultDigestAlgorithmIdentifierFinder defaultDigestAlgorithmIdentifierFinder = new DefaultDigestAlgorithmIdentifierFinder();

	public TSAClientBouncyCastle(String url) {
		// Defaults: no credentials, an estimate of 4096 and SHA-256.
		this(url, null, null, 4096, "SHA-256");
	}

	public TSAClientBouncyCastle(String url, String username, String password, int tokenSizeEstimate, String digestAlgorithm) {
		this.tsaURL = url;
		this.tsaUsername = username;
		this.tsaPassword = password;
		this.tokenSizeEstimate = tokenSizeEstimate;
		this.digestAlgorithm = digestAlgorithm;
	}

	public MessageDigest getMessageDigest() throws GeneralSecurityException {
		// A new instance on every call. An unknown algorithm name throws NoSuchAlgorithmException.
		return MessageDigest.getInstance(digestAlgorithm);
	}

	protected byte[] getTSAResponse(byte[] requestBytes) throws IOException {
		HttpURLConnection tsaConnection = (HttpURLConnection) new URL(tsaURL).openConnection();
		tsaConnection.setRequestMethod("POST");
		tsaConnection.setDoInput(true);
		tsaConnection.setDoOutput(true);
		tsaConnection.setUseCaches(false);
		tsaConnection.setRequestProperty("Content-Type", "application/timestamp-query");
		tsaConnection.setRequestProperty("Content-Transfer-Encoding", "binary");
		// Basic authentication is sent only when both the user name and the password are non-null.
		// getBytes uses the platform default charset.
		if (tsaUsername != null && tsaPassword != null) {
			String userPassword = tsaUsername + ":" + tsaPassword;
			tsaConnection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes()));
		}
		// The body is written and closed before reading. getInputStream throws IOException for
		// HTTP error statuses, so error responses are never returned as data.
		try (OutputStream out = tsaConnection.getOutputStream()) {
			out.write(requestBytes);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (InputStream inp = tsaConnection.getInputStream()) {
			inp.transferTo(baos);
		}
		byte[] respBytes = baos.toByteArray();
		String encoding = tsaConnection.getContentEncoding();
		// Some servers send the token base64-encoded. The MIME decoder accepts the line breaks
		// that such bodies may contain.
		if (encoding != null && encoding.equalsIgnoreCase("base64")) {
			respBytes = Base64.getMimeDecoder().decode(respBytes);
		}
		return respBytes;
	}
}
