package com.renmetia.cryptotoken.ocsp;

import com.renmetia.cryptotoken.api.ocsp.ANFOCSPClient;
import com.renmetia.cryptotoken.api.ocsp.CertStatus;
import com.renmetia.cryptotoken.api.ocsp.OCSPValidationResult;
import com.renmetia.cryptotoken.api.ocsp.model.RevocationSerialInfo;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * Interface which is responsible for validating the OCSP response for a given certificate chain.
 */
public interface OCSPHandler {

    /**
     * Status labels for the String-returning methods below, so callers compare against one
     * spelling.
     */
    public static final String GOOD = "Good";
    public static final String UNKNOWN = "Unknown";
    public static final String REVOKED = "Revoked";

    /**
     * Connects to the OCSP server providing url for a given certificate to check whether the certificate is verified or not.
     *
     * @param x509  User certificate to be checked by OCSP
     * @param issuerCert Issuer certificate of user certificate
     * @return BasicOCSPResp OCSP response of the given certificate
     */
    BasicOCSPResp getOCSPResponse(X509Certificate x509, X509Certificate issuerCert);
    
    /**
     * The last argument matches the one ANFOCSPClient.getBasicOCSPResp takes. In ANFOCSPClientImpl
     * a non-null value replaces the responder URL read from the certificate.
     */
    BasicOCSPResp connectOCSP(ANFOCSPClient client, X509Certificate cur, X509Certificate issuer, String trustedSchemeCertificateIdentifier);
    
    /**
     * Gets the certificate status of the given OCSPResp
     *
     * @param ocspResp OCSPResp of certificate retrieved by calling getOCSPResponse
     * @return String Certificate status
     */
    String getStatus(BasicOCSPResp ocspResp);

    /**
     * Connects to the OCSP server and gives the certificate status of the provided certificate using this class
     *
     * @param securityToken Security token as Object
     * @return String Certificate status
     */
    String checkStatusFromOcspResponse(Object securityToken);

    /**
     * Connects to the OCSP server and gives the certificate status of the provided certificate using parent class
     *
     * @param certificateChain
     */
    void validateOCSP(X509Certificate[]certificateChain);

    /**
     * Connects to the OCSP server and gives the certificate status of the provided certificate chain
     *
     * @param certChain Certificate chain
     * @return List<CertStatus> List of certificate status
     */
    List<CertStatus> validateOCSPCertificateChain(X509Certificate[] certChain);

    /**
     * Gets the OCSP validation result
     *
     * @param ocspResponse OCSP response
     * @return OCSPValidationResult The OCSP validation result
     */
    OCSPValidationResult getValidationResult(BasicOCSPResp ocspResponse);
    /**
     * Overload taking the ASN.1 structure instead of the BouncyCastle holder, for callers that
     * only have the parsed ASN.1 form.
     */
    OCSPValidationResult getValidationResult(BasicOCSPResponse ocspResponse);

    /**
     * Gets the OCSP client
     *
     * @return ANFOCSPClient The OCSP client
     */
    ANFOCSPClient ocspClient();

    /**
     * Verifies individual certificate chain
     *
     * @param certChain Certificate chain
     * @return List<CertStatus> List of certificate status
     */
    List<CertStatus> verifyCertificateChain(X509Certificate[] certChain);
    
    /**
     * Batch revocation lookup keyed by serial. ANFOCSPClientImpl returns an empty map for a null
     * or empty list.
     */
    Map<String, RevocationSerialInfo> getSerialNumbersRevocationStatus(List<String> serials);
    
}
