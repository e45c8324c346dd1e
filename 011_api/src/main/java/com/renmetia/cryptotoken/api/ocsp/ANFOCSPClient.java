package com.renmetia.cryptotoken.api.ocsp;

import com.renmetia.cryptotoken.api.ocsp.model.RevocationSerialInfo;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.OperatorException;

public interface ANFOCSPClient {

	boolean setReadTimeOut(int timeout);

	boolean setConnectTimeOut(int timeout);

	BasicOCSPResp getBasicOcspResp(OCSPResp ocspResp) throws OCSPException;

	/**
	 * Returns the raw OCSPResp and declares checked encoding, OCSP, IO and operator failures; the
	 * BasicOCSPResp variant below declares none.
	 */
	OCSPResp getOcspResponse(X509Certificate subjectCertificate, X509Certificate issuerCertificate, String urlCRL)
			throws CertificateEncodingException, OCSPException, IOException, OperatorException;

	/**
	 * Return a OCSP response for a given a certificate
	 *
	 * @param subjectCertificate the certificate to get the OCSP info
	 * @param issuerCertificate  the issuer of the subjectCertificate
	 * @return a <code>BasicOCSPResp</code> containing the certificate's status
	 */
	BasicOCSPResp getBasicOCSPResp(X509Certificate subjectCertificate, X509Certificate issuerCertificate, String urlCRL);

	/**
	 * Accepts a Consumer that receives each OCSPReq the client creates.
	 */
	void setOnOCSPRequestCreated(Consumer<OCSPReq> listener);

	void setDebug(boolean isDebug);

	/**
	 * Checks several serial numbers in one call, returning a map from String key to
	 * RevocationSerialInfo.
	 */
	Map<String, RevocationSerialInfo> getSerialNumbersRevocationStatus(List<String> serialNumbers);


}
