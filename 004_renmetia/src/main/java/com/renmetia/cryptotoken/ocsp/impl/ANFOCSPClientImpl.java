/*
 * Sends OCSP requests for a certificate over HTTP and checks the replies, and looks up revocation
 * status for serial numbers through the JSON call inherited from AbstractClient. On the OCSP path,
 * getBasicOCSPResp calls getOcspResponse, which picks the responder URL, builds the request with
 * generateOCSPRequest, passes it to the onOCSPRequestCreated hook, posts it through
 * getOCSPResponse and checks any nonce; getBasicOcspResp then unwraps the basic response. The
 * SHA-1 digest calculator built in the constructor is shared by every request. The two timeout
 * fields apply to each connection opened after they are set. Through getBasicOCSPResp, failures
 * end as null, while the serial lookup wraps I/O failures in ANFOcspException.
 */
package com.renmetia.cryptotoken.ocsp.impl;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.ocsp.ANFOCSPClient;
import com.renmetia.cryptotoken.api.ocsp.exception.ANFOcspException;
import com.renmetia.cryptotoken.api.ocsp.model.RevocationSerialInfo;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.utils.CertURLUtils;
import com.renmetia.oauth.client.AbstractClient;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class ANFOCSPClientImpl extends AbstractClient implements ANFOCSPClient {

	private static final Logger log = Logger.getLogger(ANFOCSPClientImpl.class);
	
	/**
	 * Read and connect timeouts in milliseconds, applied to each HttpURLConnection; they start at
	 * 30000 and change only through the range-checked setters.
	 */
	private int readTimeOut = 30000;
	private int connectTimeOut = 30000;
	/**
	 * Computes the issuer hashes in each CertificateID; it stays null if building it fails in the
	 * constructor, where the error is only logged.
	 */
	private DigestCalculator digestCalculator;
	private boolean debug = false;
	/**
	 * Called with every request just before it is sent; it defaults to a no-op so the call in
	 * getOcspResponse needs no null check, and the setter ignores null to keep that true.
	 */
	private Consumer<OCSPReq> onOCSPRequestCreated = ocspReq -> {};

	/**
	 * Registers the Bouncy Castle provider before building the SHA-1 digest calculator; the base
	 * URL comes from the ocsp.url system property, with a default, and is passed to AbstractClient
	 * along with a 30000 value.
	 */
	public ANFOCSPClientImpl() {
		super(System.getProperty("ocsp.url", "https://ocsp.trustprovider.example"), 30000L);
		AgregarProveedor.agregarBouncyCastleProvider();
		this.setPrintRequest(true);
		this.setPrintResponse(true);
		try {
			digestCalculator = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
		} catch (OperatorCreationException e) {
			log.error(e);
		}
	}

	/**
	 * Accepts 1000 to 1000000 ms inclusive and returns true; anything else, such as 500, leaves
	 * the current value in place and returns false.
	 */
	public boolean setReadTimeOut(int timeOut) {
		if (timeOut >= 1000 && timeOut <= 1000000) {
			this.readTimeOut = timeOut;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Follows the same inclusive 1000 to 1000000 rule as setReadTimeOut.
	 */
	public boolean setConnectTimeOut(int timeOut) {
		if (timeOut >= 1000 && timeOut <= 1000000) {
			this.connectTimeOut = timeOut;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Any exception from the request, the transport or the nonce check is logged and turned into
	 * null. Callers therefore see null alike for a missing URL, a failed exchange, a
	 * non-successful OCSP status and a nonce mismatch.
	 */
	@Override
	public BasicOCSPResp getBasicOCSPResp(X509Certificate cur, X509Certificate issuer, String trustedSchemeCertificateIdentifier) {
		try {
			final OCSPResp ocspResponse = getOcspResponse(cur, issuer, trustedSchemeCertificateIdentifier);
			return getBasicOcspResp(ocspResponse);
		} catch (Exception ex) {
			log.error(ex);
			return null;
		}
	}
	
	/**
	 * Returns the basic response only when the responder status is SUCCESSFUL; a null response or
	 * any other status yields null.
	 */
	public BasicOCSPResp getBasicOcspResp(final OCSPResp ocspResponse) throws OCSPException {
		if (ocspResponse == null) {
			return null;
		}
		if (ocspResponse.getStatus() != OCSPResp.SUCCESSFUL) {
			return null;
		} else {
			return (BasicOCSPResp) ocspResponse.getResponseObject();
		}
	}

	/**
	 * Connects to the OCSP server for a given certificate to check whether the
	 * certificate is verified or not.
	 * 
	 * @param checkCert
	 *            User certificate to be checked by OCSP
	 * @param rootCert
	 *            Issuer certificate of user certificate
	 * @return OCSPResp OCSP response of the given certificate
	 */
	public OCSPResp getOcspResponse(final X509Certificate checkCert, final X509Certificate rootCert, String trustedSchemeCertificateIdentifier) throws CertificateEncodingException, OCSPException, IOException, OperatorException {
		
		// Without both certificates no CertificateID can be built, so null is returned instead of
		// an exception.
		if (checkCert == null || rootCert == null) {
			return null;
		} else {
			final String url;
			// A non-null identifier is used directly as the responder URL, overriding the URL read
			// from the certificate.
			if(trustedSchemeCertificateIdentifier == null) {
				url = CertURLUtils.getOCSPURL(checkCert);
			} else {
				url = trustedSchemeCertificateIdentifier;
			}
			// With no URL from either source nothing can be asked, so null is returned rather than
			// an exception.
			if (url == null) {
				return null;
			}
		    byte[] nonce = null;
		    // A 16-byte random nonce is added only when the URL contains this host string. For
		    // other responders the nonce stays null, so the request carries no nonce extension and
		    // the reply check below is skipped.
		    if(url.contains("trustprovider.example")) {
		        nonce = new byte[16];
		        new SecureRandom().nextBytes(nonce);
		        log.info("Getting OCSP from "+url);
		    }
		    // The CertificateID pairs the issuer's hashes with the checked certificate's serial
		    // number, which is why both certificates are required.
		    final OCSPReq request = generateOCSPRequest(rootCert, checkCert.getSerialNumber(), nonce);
		    this.onOCSPRequestCreated.accept(request);
		    final OCSPResp resp = getOCSPResponse(url, request);
		    // The reply is read as a basic response without first checking its status; a null
		    // response object skips the nonce check, and the OCSPResp is returned as it is.
		    BasicOCSPResp responseObject = (BasicOCSPResp)resp.getResponseObject();
		    // The responder must echo the nonce: a missing extension or differing bytes throw
		    // OCSPException, which getBasicOCSPResp turns into null.
		    if(responseObject != null && nonce != null) {
		        final Extension nonceExt = responseObject.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		        if (nonceExt == null) throw new OCSPException("ERR_RESP_NONCE_NOT_FOUND");
		        // The extension value holds a DER OCTET STRING that wraps the nonce, so it is
		        // unwrapped once more before being compared with the raw 16 bytes that were sent.
		        final byte[] octets = ASN1OctetString.getInstance(nonceExt.getExtnValue().getOctets()).getOctets();

		        if (!Arrays.equals(nonce, octets)) throw new OCSPException("ERR_RESP_NONCE_NOT_MATCH");
		    }
		    return resp;
		}
	}

	/**
	 * Posts the DER-encoded request and parses the body as an OCSPResp. Any HTTP status other than
	 * 200 throws an IOException carrying that code; for example, a 404 gives
	 * ERR_OCSP_RESPONSE:404.
	 */
	public OCSPResp getOCSPResponse(final String ocspResponderURL, final OCSPReq request) throws IOException, MalformedURLException {
		final URL url = new URL(ocspResponderURL);
		final HttpURLConnection con = (HttpURLConnection) url.openConnection();
		
		if(!ocspResponderURL.contains("trustprovider.example") && con instanceof HttpsURLConnection) {
	        final HttpsURLConnection https = (HttpsURLConnection)con;
	        https.setSSLSocketFactory(trustServerCertFactory(url));
		}
		con.setRequestProperty("Content-Type", "application/ocsp-request");
		con.setRequestProperty("Accept", "*");

		// Output must be enabled before getOutputStream is called, and the timeouts must be set
		// before the write below opens the connection.
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setReadTimeout(this.readTimeOut);
		con.setConnectTimeout(this.connectTimeOut);

		// Writing a body makes HttpURLConnection send a POST; getResponseCode then completes the
		// exchange within the read timeout.
		con.getOutputStream().write(request.getEncoded());

		int responseCode = con.getResponseCode();
		if (responseCode != 200) {
			throw new IOException("ERR_OCSP_RESPONSE:" + responseCode);
		} else {
			final InputStream in = con.getInputStream();
			final byte[] content = IOUtils.toByteArray(in);
			// Response headers are printed only when debug is on.
			con.getHeaderFields().entrySet().forEach(set -> debug(set.getKey()+" -> "+ set.getValue()));
			return new OCSPResp(content);
		}
	}

	private SSLSocketFactory trustServerCertFactory(URL url) {
		try {
			final X509Certificate[] chain = getServerCertificates(url);
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			for (X509Certificate cert : chain) {
				trustStore.setCertificateEntry(cert.getSerialNumber().toString(), cert);
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		}catch (Exception e) {
			try {
				return SSLContext.getDefault().getSocketFactory();
			} catch (NoSuchAlgorithmException e1) {
				return null;
			}
		}
	}

	private static X509Certificate[] getServerCertificates(URL url) throws NoSuchAlgorithmException, KeyManagementException, IOException, MalformedURLException, SSLPeerUnverifiedException {
		HttpsURLConnection https = (HttpsURLConnection) new URL(url.getProtocol() + "://" + url.getHost()).openConnection();
		https.connect();
		final Certificate[] serverCertificates = https.getServerCertificates();
		X509Certificate[] chain = CertUtils.toX509(serverCertificates);
		return chain;
	}
	
	/**
	 * Maps each serial to its revocation info, with keys sorted as strings because the map is a
	 * TreeMap; a null or empty list returns an empty map without sending any request.
	 */
	@Override
	public Map<String, RevocationSerialInfo> getSerialNumbersRevocationStatus(List<String> serial) {
		TreeMap<String, RevocationSerialInfo> revocationMap = new TreeMap<>();
		if(serial != null && !serial.isEmpty()) {
			try {
				// Sends the whole list in one JSON call to the revocation status-serials path.
				final RevocationSerialsResponse resp = handleJsonRequest("/revocation/status-serials", new RevocationSerialsRequest(serial), RevocationSerialsResponse.class).get();
				// Entries are keyed by their own serial, so a later entry with the same serial
				// replaces an earlier one.
				if(resp.isSuccess()) {
					List<RevocationSerialInfo> result = resp.getResult();
					for (RevocationSerialInfo revocationSerialInfo : result) {
						revocationMap.put(revocationSerialInfo.getSerial(), revocationSerialInfo);
					}
				} else if(resp.getError() != null) {
					throw new IOException(resp.getError());
				}
				return revocationMap;
			}catch (IOException e) {
				throw new ANFOcspException(e);
			}
		} else {
			return revocationMap;
		}
	}
	
	/**
	 * Prints to standard output, not to the class logger, and only after setDebug(true).
	 */
	private void debug(String log) {
		if(this.debug) {
			System.out.println(log);
		}
	}
	
	/**
	 * Builds the CertificateID from the issuer certificate with the shared SHA-1 calculator, then
	 * delegates.
	 */
	private OCSPReq generateOCSPRequest(final X509Certificate issuerCert, final BigInteger serialNumber, byte[] nonce) throws OCSPException, IOException, OperatorException, CertificateEncodingException {
		final CertificateID id = new CertificateID(digestCalculator, new JcaX509CertificateHolder(issuerCert), serialNumber);
		return generateOCSPRequest(id, nonce);
	}
	
	/**
	 * Creates a request for one certificate. A given nonce goes in as a non-critical request
	 * extension whose value is the DER encoding of an OCTET STRING, which is the form
	 * getOcspResponse unwraps when checking the reply.
	 */
	public OCSPReq generateOCSPRequest(final CertificateID id, byte[] nonce) throws IOException, OCSPException {
		final OCSPReqBuilder gen = new OCSPReqBuilder();
		gen.addRequest(id);
		if (nonce != null) {
			final DEROctetString encodable = new DEROctetString(nonce);
			final Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, encodable.toASN1Primitive().getEncoded());
			gen.setRequestExtensions(new Extensions(new Extension[] { ext }));
		}
		return gen.build();
	}
	
	public void setOnOCSPRequestCreated(Consumer<OCSPReq> onOCSPRequestCreated) {
		if(onOCSPRequestCreated != null) {
			this.onOCSPRequestCreated = onOCSPRequestCreated;
		}
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
