/*
 * Fetches RFC 3161 time-stamp tokens by HTTP POST and pulls four string values out of each token's
 * unsigned attributes. getTimeStampToken builds a request with generateRequest and sends it
 * through getResponse and the retrying getTSAResponse. It then copies the attributes into the hash
 * and transaction fields before validating the response against the request. Each call builds its
 * own authentication headers: HTTP Basic from the user and password, plus headers made from a
 * certificate chain. In those headers, certificate serial numbers are AES-encrypted under a key
 * derived from a one-time password. The four string fields are instance state that every token
 * read overwrites.
 */
package com.renmetia.timestamp.client.impl;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.timestamp.client.TSUClient;
import com.renmetia.timestamp.exception.TSUException;
import com.renmetia.timestamp.exception.TSUFailureException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;
import org.kamranzafar.otp.OTP;

public class TSAClientANF extends TSAClientBouncyCastle implements TSUClient
{

	/**
	 * Supplies the random 16-byte IV for each encryptDataAES call on this instance.
	 */
	SecureRandom	secureRandom	= new SecureRandom();

	private static final Logger LOG	= LogManager.getLogger(TSAClientANF.class);

	/**
	 * Returned by getTokenSizeEstimate; the constructor argument of the same name goes to the
	 * superclass, so this field stays at 10240.
	 */
	private int tokenStimatedSize = 10 * 1024;

	/**
	 * Milliseconds, passed to HttpURLConnection.setReadTimeout on every attempt.
	 */
	private int readTimeOut = 15000;

	private int connectTimeOut = 5000;

	/**
	 * Number of POST attempts in getTSAResponse; zero or less means no request is sent and the
	 * call fails at once.
	 */
	private int maxRetry = 3;

	/**
	 * Set from unsigned attribute index 3; null until a token carrying at least four attributes is
	 * read.
	 */
	private String hashAnterior;

	private String hashActual;

	private String hashSiguiente;

	private String nrTransaccion;

	/**
	 * Sent as the request policy OID; it must parse as an ASN1ObjectIdentifier, or generateRequest
	 * throws.
	 */
	private String policyTSA = "1.3.6.1.4.1.18332.5.1";

	/**
	 * Key string passed to OTP.generate when building the certificate headers.
	 */
	private static final String MAIN_KEY = "12345678";

	/**
	 * May be replaced by the chain CertUtils.buildChain returns when it holds exactly one
	 * certificate.
	 */
	X509Certificate[] userCertChain;

	/**
	 * Delegates with no credentials, a 10240-byte estimate and SHA-256.
	 */
	public TSAClientANF(String url, X509Certificate[] chain) {
		this(url, chain, null, null, 10 * 1024, "SHA-256");
	}

	public TSAClientANF(String url, String user, String password) {
		this(url, null, user, password, 10 * 1024, "SHA-256");
	}

	public TSAClientANF(String url, X509Certificate[] chain, String user, String password) {
		this(url, chain, user, password, 10 * 1024, "SHA-256");
	}

	public TSAClientANF(String url, X509Certificate[] chain, String user, String password, int tokenStimatedSize, String digestAlgorithm) {
		super(url, user, password, tokenStimatedSize, digestAlgorithm);
		this.userCertChain = chain;
	}

	/**
	 * Reads only the attribute values of an existing token; any parsing error is logged and
	 * swallowed, leaving the fields null.
	 */
	public TSAClientANF(TimeStampToken token) {
		super(null);
		try {
			AttributeTable unsignedAttributes = token.getUnsignedAttributes();
			if (unsignedAttributes != null) {
				ASN1EncodableVector vec = unsignedAttributes.toASN1EncodableVector();
				hashAnterior = getValueOfASN1Encodable(vec, 3);
				hashActual = getValueOfASN1Encodable(vec, 2);
				hashSiguiente = getValueOfASN1Encodable(vec, 1);
				nrTransaccion = getValueOfASN1Encodable(vec, 0);
			}
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	public void setMaxRetry(int maxRetry) {
		this.maxRetry = maxRetry;
	}

	/**
	 * Accepts 1000 to 1000000 ms inclusive; for example, 500 returns false and leaves the 15000
	 * default in place.
	 */
	public boolean setReadTimeOut(int readTimeOut) {
		if (readTimeOut >= 1000 && readTimeOut <= 1000000) {
			this.readTimeOut = readTimeOut;
			return true;
		}
		return false;
	}

	public boolean setConnectTimeOut(int connectTimeOut) {
		if (connectTimeOut >= 1000 && connectTimeOut <= 1000000) {
			this.connectTimeOut = connectTimeOut;
			return true;
		}
		return false;
	}

	@Override
	public int getTokenSizeEstimate() {
		return tokenStimatedSize;
	}

	@Override
	public String getHashAnterior() {
		return hashAnterior;
	}

	@Override
	public String getHashActual() {
		return hashActual;
	}

	@Override
	public String getHashSiguiente() {
		return hashSiguiente;
	}

	@Override
	public String getNrTransaccion() {
		return nrTransaccion;
	}

	public void setPolicyTSA(String policyTSA) {
		this.policyTSA = policyTSA;
	}

	/**
	 * Uses the digest algorithm held by the superclass.
	 */
	@Override
	public TimeStampToken getTimeStampToken(byte[] imprint) throws TSPException {
		return getTimeStampToken(digestAlgorithm, imprint);
	}

	@Override
	public TimeStampToken getTimeStampToken(String digestAlgorithm, byte[] imprint) throws TSPException {
		try {
			TimeStampRequest request = generateRequest(digestAlgorithm, imprint);
			TimeStampResponse response = getResponse(request);
			TimeStampToken tsToken = response.getTimeStampToken();
			if (tsToken == null) {
				TSUFailureException failure = new TSUFailureException(response.getFailInfo(), response.getStatusString());
				LOG.error(failure);
				throw failure;
			}
			// If the token has no unsigned attributes, the fields keep the values from the
			// previous call.
			AttributeTable att = tsToken.getUnsignedAttributes();
			if (att != null) {
				ASN1EncodableVector vec = att.toASN1EncodableVector();
				// Attribute order is reversed into the fields: index 3 goes to hashAnterior and
				// index 0 to nrTransaccion. With only two attributes, just nrTransaccion and
				// hashSiguiente are set and the other two become null.
				hashAnterior = getValueOfASN1Encodable(vec, 3);
				hashActual = getValueOfASN1Encodable(vec, 2);
				hashSiguiente = getValueOfASN1Encodable(vec, 1);
				nrTransaccion = getValueOfASN1Encodable(vec, 0);
			}
			// The fields are already updated here, so they hold the new token's values even when
			// validation throws.
			response.validate(request);
			LOG.info("timestamp ok from {}", tsaURL);
			return tsToken;
		} catch (TSUException e) {
			// A TSUException passes through as is; every other exception, including validation
			// failures, is wrapped in a new TSUException.
			throw e;
		} catch (Exception ex) {
			throw new TSUException(ex);
		}
	}

	@Override
	public byte[] getTimeStampTokenEncoded(byte[] imprint) throws TSPException, IOException {
		return getTimeStampToken(imprint).getEncoded();
	}

	@Override
	public byte[] getTimeStampTokenEncoded(String digestAlgorithm, byte[] imprint) throws TSPException, IOException {
		return getTimeStampToken(digestAlgorithm, imprint).getEncoded();
	}

	public TimeStampResponse getResponse(TimeStampRequest request) throws IOException, TSUException, TSPException {
		byte[] requestBytes = request.getEncoded();
		byte[] respBytes = getTSAResponse(requestBytes);
		// Guards against a null body before BouncyCastle parses the bytes.
		if (respBytes == null)
			throw new TSUException();
		// Create TimeStampResponse which is just a wrapper for
		// CMSSignedData with encapsulated a TimeStampToken
		return new TimeStampResponse(respBytes);
	}

	public TimeStampRequest generateRequest(byte[] imprint) {
		return generateRequest(digestAlgorithm, imprint);
	}

	/**
	 * Builds the DER request; the algorithm name is mapped to an identifier by the superclass's
	 * finder, and imprint must be a digest of that algorithm's length.
	 */
	public TimeStampRequest generateRequest(String digestAlgorithm, byte[] imprint) {
		TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
		// request TSA to return certificate
		tsqGenerator.setCertReq(true);
		tsqGenerator.setReqPolicy(new ASN1ObjectIdentifier(policyTSA));
		// nonce is an identifier to identify request/response
		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
		if (LOG.isInfoEnabled()) {
			LOG.info("timestamp request imprint: {} nonce: {} policy: {}", new String(Hex.encode(imprint)), nonce, policyTSA);
		}
		return tsqGenerator.generate(defaultDigestAlgorithmIdentifierFinder.find(digestAlgorithm), imprint, nonce);
	}

	/**
	 * Casts the entry to Attribute and its first value to DEROctetString, so any other ASN.1 type
	 * throws ClassCastException. The octets are decoded with the platform default charset.
	 */
	private String getValueOfASN1Encodable(ASN1EncodableVector vec, int index) {
		if (vec.size() > index) {
			ASN1Encodable enc = vec.get(index);
			Attribute at = (Attribute) enc;
			DEROctetString oc = (DEROctetString) at.getAttrValues().getObjectAt(0);
			byte[] b = oc.getOctets();
			return new String(b);
		}
		return null;
	}

	@Override
	protected byte[] getTSAResponse(byte[] requestBytes) throws IOException {
		// TreeMap makes the headers apply in sorted name order.
		Map<String, String> authHeaders = new TreeMap<>();
		// Basic auth is added only when both user and password are set.
		if (tsaUsername != null && tsaPassword != null) {
			authHeaders.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((tsaUsername + ":" + tsaPassword).getBytes()));
		}
		fillCertAuthHeaders(authHeaders);
		// With maxRetry 3, attempts run for i = 0, 1 and 2. A failure at i = 2 throws "max retries
		// reached", and the earlier IOExceptions are only logged.
		for (int i = 0; i < maxRetry; i++) {
			try {
				return getTSAResponse(requestBytes, authHeaders);
			} catch (IOException e) {
				LOG.error("error al obtener respuesta del TSU: {}", tsaURL, e);
				if (i == maxRetry - 1) {
					throw new TSUException("max retries reached");
				}
			}
		}
		throw new TSUException("max retries reached");
	}

	private byte[] getTSAResponse(byte[] requestBytes, Map<String, String> authHeaders) throws IOException {
		// Setup the TSA connection
		URL url = new URL(tsaURL);
		// A new connection is opened on each attempt, so headers and timeouts are reapplied every
		// time.
		HttpURLConnection tsaConnection = (HttpURLConnection) url.openConnection();
		tsaConnection.setRequestMethod("POST");
		tsaConnection.setDoInput(true);
		tsaConnection.setDoOutput(true);
		tsaConnection.setUseCaches(false);
		tsaConnection.setRequestProperty("Content-Type", "application/timestamp-query");
		authHeaders.entrySet().forEach(e -> tsaConnection.setRequestProperty(e.getKey(), e.getValue()));
		tsaConnection.setRequestProperty("Content-Transfer-Encoding", "binary");
		tsaConnection.setConnectTimeout(connectTimeOut);
		tsaConnection.setReadTimeout(readTimeOut);
		double time = 0;
		LOG.info("conectando con {}", tsaURL);
		OutputStream out = tsaConnection.getOutputStream();
		out.write(requestBytes);
		out.close();
		LOG.info("solicitud enviada a {}", tsaURL);
		// Get TSA response as a byte array
		double t1 = System.nanoTime();
		LOG.info("codigo de respuesta obtenido de {} {}", tsaURL, tsaConnection.getResponseCode());
		// HttpURLConnection throws IOException here for error statuses, which sends control back
		// to the retry loop.
		InputStream inp = tsaConnection.getInputStream();
		time += ((System.nanoTime() - t1) / 1000000d);
		LOG.info("Tiempo respuesta del TSU (ms): {}", time);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		// Reads 1 KB chunks until read returns -1, so the body can be of any length.
		while ((bytesRead = inp.read(buffer, 0, buffer.length)) >= 0) {
			baos.write(buffer, 0, bytesRead);
		}
		byte[] respBytes = baos.toByteArray();
		if (respBytes == null || respBytes.length == 0) {
			throw new TSUException("empty response");
		}
		String encoding = tsaConnection.getContentEncoding();
		// Base64 decoding happens only after the empty check, on the raw body.
		if (encoding != null && encoding.equalsIgnoreCase("base64")) {
			respBytes = Base64.getDecoder().decode(respBytes);
		}
		// Content types are compared exactly, so a value with parameters such as a charset fails
		// the check. A plain/text body becomes the exception message.
		if (tsaConnection.getContentType().equals("plain/text")) {
			throw new TSUException(new String(respBytes));
		} else if (!tsaConnection.getContentType().equals("application/timestamp-reply")) {
			throw new TSUException("invalid content type: " + tsaConnection.getContentType());
		}
		return respBytes;
	}

	/**
	 * Adds the certificate headers only when a chain of two or more certificates has both an end
	 * certificate and its issuer. Otherwise it returns and leaves the map unchanged.
	 */
	private void fillCertAuthHeaders(Map<String, String> authHeaders) {
		if (userCertChain != null && userCertChain.length == 1)
			userCertChain = CertUtils.buildChain(userCertChain);
		if (userCertChain == null || userCertChain.length <= 1)
			return;
		int finalCert = CertUtils.getFinalCert(userCertChain);
		X509Certificate userCert = userCertChain[finalCert];
		X509Certificate issuerCertificate = CertUtils.getIssuerCertificate(userCertChain, userCert);
		if (userCert == null) {
			return;
		}
		if (issuerCertificate == null) {
			return;
		}
		try {
			// The nanosecond clock seeds the OTP, and the same value is sent Base64-encoded in
			// authorization-param.
			BigInteger nonce = new BigInteger(System.nanoTime() + "");
			String otp = OTP.generate(MAIN_KEY, nonce.toString(), 32, "totp");
			// The OTP string's bytes are the AES key, so its length must be 16, 24 or 32 bytes.
			// Otherwise init throws InvalidKeyException, which is caught below and no certificate
			// headers are added.
			SecretKeySpec secret = new SecretKeySpec(otp.getBytes(), "AES");

			// Serial numbers are encrypted as their decimal text, not as raw integer bytes.
			byte[] userCertEnc = encryptDataAES(userCert.getSerialNumber().toString().getBytes(), secret);
			byte[] issuerCertEnc = encryptDataAES(issuerCertificate.getSerialNumber().toString().getBytes(), secret);

			String authUser = new String(Base64.getEncoder().encode(userCertEnc));
			String authParam = new String(Base64.getEncoder().encode(nonce.toString().getBytes()));
			String authIssuer = new String(Base64.getEncoder().encode(issuerCertEnc));

			authHeaders.put("authorization-param", authParam);
			authHeaders.put("authorization-user", authUser);
			authHeaders.put("authorization-issuer", authIssuer);

			if (tsaPassword != null) {
				// The password goes into authorization-key only when it is set, and under the same
				// key as the serial numbers.
				byte[] keyEnc = encryptDataAES(tsaPassword.getBytes(), secret);
				String authKey = new String(Base64.getEncoder().encode(keyEnc));
				authHeaders.put("authorization-key", authKey);
			}

			// only header names are logged, values carry credentials
			authHeaders.forEach((k, v) -> LOG.info("header {}", k));
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException e) {
			// Errors are logged and the request still goes out. If only the key encryption failed,
			// the three certificate headers put before it remain.
			LOG.error("error al crear parametros de certificado", e);
		}
	}

	/**
	 * OFB is a stream mode, so the ciphertext is as long as the data. The result is the IV
	 * followed by the ciphertext: a 5-byte serial text gives 21 bytes.
	 */
	public byte[] encryptDataAES(byte[] data, SecretKey secretKey) throws NoSuchAlgorithmException, NoSuchPaddingException, IOException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] iv = new byte[16];
		secureRandom.nextBytes(iv);
		IvParameterSpec algParam = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, algParam);
		// encrypt msg
		byte[] updateBuffer = updateBuffer(data, cipher, 10);
		// doFinal returns any bytes update held back, appended after the chunked output.
		byte[] ciphertext = cipher.doFinal();
		byte[] ciphered = new byte[16 + updateBuffer.length + ciphertext.length];
		// iv + msg
		System.arraycopy(iv, 0, ciphered, 0, 16);
		System.arraycopy(updateBuffer, 0, ciphered, 16, updateBuffer.length);
		System.arraycopy(ciphertext, 0, ciphered, 16 + updateBuffer.length, ciphertext.length);
		return ciphered;
	}

	/**
	 * Feeds the cipher in chunks of bufferSize; for 25 bytes and size 10, the chunks are 10, 10
	 * and 5.
	 */
	private static byte[] updateBuffer(byte[] data, Cipher cipher, int bufferSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += bufferSize) {
			byte buf[] = new byte[Math.min(bufferSize, (data.length - i))];
			System.arraycopy(data, i, buf, 0, buf.length);
			byte[] update = cipher.update(buf);
			// update may return null when it produces no output for a chunk.
			if (update != null) {
				out.write(update);
			}
		}
		return out.toByteArray();
	}
}
