/*
 * Fetches the certificates a remote server has issued for a key pair, looked up by the SHA-1 hash
 * of its public key. downloadIssued hashes the public key of the first certificate in a chain and
 * passes the hash to downloadIssuedFromPublicKeyHash. That method sends the hash as a GET query,
 * buffers the whole reply and parses it as PKCS#7 when the content type says so. The server base
 * URL is the only instance state and is fixed at construction.
 */
package com.renmetia.cryptotoken.download;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.download.exception.ANFCertDownloadException;
import com.renmetia.cryptotoken.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class IssuedCertDownloadClient {

	private static final Logger log = Logger.getLogger(IssuedCertDownloadClient.class);
	private String certDownloadServer="http://www.certvendor.example/ra/issuedcertificateretrieve";

	public IssuedCertDownloadClient() {
		
		// Both constructors overwrite the field's initial URL, here with the portal.url property,
		// so that literal is never the one used.
		certDownloadServer=anf.jfxclient.util.CompilationDataUtil.getProperty("portal.url");
	}
	public IssuedCertDownloadClient(String certDownloadServer) {
		this.certDownloadServer=certDownloadServer;
	}
		
	/**
	 * Downloads the issued certificates for the public key of the first certificate in the chain.
	 */
	public X509Certificate[] downloadIssued(X509Certificate[] cert)  {
		
		try {
			X509Certificate[] certs = null;
			// An empty array skips the download and returns null. Only cert[0] is hashed, so
			// callers must put the certificate whose key should be looked up first.
			if (cert.length >= 1) {
				log.info("Intentando descargar certificado " + cert[0].getSubjectX500Principal());
				X509Certificate certificado = cert[0];
				byte[] digestion = getPublicKeyHash(certificado);
				certs = downloadIssuedFromPublicKeyHash(digestion);
			} else {
				log.warn("esta cadena de certificados tiene tamano 1");
			}
	
			return certs;
		} catch (CertificateException | IOException | CMSException  e) {
			// Checked failures are rethrown unchecked, so callers such as the downloader need not
			// declare them.
			throw new ANFCertDownloadException(e);
		}
	}
	
	public X509Certificate[] downloadIssuedFromPublicKeyHash(byte [] publicKeyHash) throws MalformedURLException, UnsupportedEncodingException, IOException, CMSException, CertificateException {
		
		X509Certificate[] certs = null;
		URL url;
		// The 20-byte hash is sent twice: as Base64, which is 28 characters with one '=' pad and
		// is URL-encoded because it can hold +, / and =, and as 40 hex digits.
		url = new URL(certDownloadServer +"?publickeyhash="
				+ URLEncoder.encode(new String(Base64.encode(publicKeyHash)),"UTF-8") + "&pkhash=" + new String(Hex.encode(publicKeyHash)));

		URLConnection httpCon = url.openConnection();
		httpCon.setDoInput(true);
		httpCon.setDoOutput(false);
		httpCon.connect();

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		// The body is read in full before the content type is checked, so the PKCS#7 parse and the
		// error check below work on the same bytes.
		IOUtils.copy(httpCon.getInputStream(),bOut);

		String contentType = httpCon.getContentType(); 
		log.info("contentType recibido al descargar certificado: "+contentType);
		if (contentType.equals("application/pkcs7-mime") ) {
			byte[] arr = bOut.toByteArray();
			ByteArrayInputStream pkcs7Response =new ByteArrayInputStream(arr);
			certs = CertUtils.getCertificates(pkcs7Response);
		}
		
		String error = bOut.toString();
		// A body of exactly <SERVERERROR/> returns null. Any other reply that is not PKCS#7 also
		// yields null, because certs stays unset.
		if (error.equals("<SERVERERROR/>")) {
			log.warn("No se pudo descargar el certificado emitido: " + error);
			return null;
		}


		return certs;
	}



	private byte[] getPublicKeyHash(X509Certificate certificado) {
		PublicKey publicKey = certificado.getPublicKey();
		return getPublicKeyHash(publicKey);
	}

	// SHA-1 of the encoded public key, used to look up the issued certificate
	public byte[] getPublicKeyHash(PublicKey publicKey) {
		byte[] pubKey = publicKey.getEncoded();
		
		SHA1Digest sha1Digest = new SHA1Digest(); 
		byte[] digestion = new byte [sha1Digest.getDigestSize()];
		sha1Digest.update(pubKey, 0, pubKey.length);
		sha1Digest.doFinal(digestion, 0);
		System.out.println(new String(Hex.encode(digestion)));
		return digestion;
	}

}
