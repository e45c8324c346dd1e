package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.io.Files;
import com.renmetia.cryptotoken.sign.cert.SignatureCertValidation;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateSourceFactory;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;
import com.renmetia.cryptotoken.tsl.TSLController;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.CertificateSource;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.UUID;

/**
 * Internal use library. Main abstract implementation of the signature library
 */
public abstract class AbstractSignature {

    /** The credentials controller used for deviceVerification */
    private CredentialsController credentialsController;

    /** Perform OCSP validation? */
    private boolean validateCertOCSPStatus = true;

    /** Perform qualification control? */
    private boolean validateIfCertIsQualified = true;

    /** The TSL controller for qualification purpose */
    private TSLController tslController;

    /** The certificate verifier common for this instance */
    protected ANFCertificateVerifier commonCertificateVerifier;

    /**
     * Constructor. Get default instances of required controllers
     */
    protected AbstractSignature() {
        // The default constructor takes the credentials controller from the ANFControl singleton
        // and trusts the TSL certificate source.
        this(ANFControl.get().getCredentialsController(), ANFCertificateSourceFactory.getTslCertificateSource());
    }

    /**
     * Constructor. Get default instances of required controllers
     *
     * @param credentialsController
     *            the credentials controller used for deviceVerification
     * @param trustedSource
     *            the trusted certificate source for the common certificate verifier
     */
    protected AbstractSignature(CredentialsController credentialsController, CertificateSource trustedSource) {
        // The TSL controller always comes from ANFControl, even when the credentials controller
        // and trusted source are passed in.
        this.tslController = ANFControl.get().getTslControl();
        this.credentialsController = credentialsController;
        // The common verifier trusts only the given source. It is built once per instance and
        // shared by every signing call on this object.
        this.commonCertificateVerifier = new ANFCertificateVerifier(new CertificateSource[] {
                trustedSource
        });
    }

    /**
     * Constructor. Get default instances of required controllers
     *
     * @param validateIfCertIsQualified
     *            true if it must controlled qualification status
     * @param validateCertOCSPStatus
     *            true if it must controlled OCSP status
     */
    protected AbstractSignature(boolean validateIfCertIsQualified, boolean validateCertOCSPStatus) {
        // The default constructor runs first, so these flags override the field defaults, which
        // are both true.
        this();
        this.validateIfCertIsQualified = validateIfCertIsQualified;
        this.validateCertOCSPStatus = validateCertOCSPStatus;
    }

    /**
     * Validates a certificate chain and checks its trusted status
     *
     * @param chain
     *            the certificate chain
     * @return the certificate validation result
     */
    public SignatureCertValidation validateSignCert(X509Certificate[] chain) {
        // The flags are copied into the validation object here, so later calls to the setters do
        // not change a validation that was already created.
        SignatureCertValidation certValidation = new SignatureCertValidation(tslController, credentialsController, chain,
                        validateIfCertIsQualified, validateCertOCSPStatus);
        certValidation.validateSignCert();
        return certValidation;
    }

    /**
     * Validates a certificate chain and checks its trusted status
     *
     * @param tokenChain
     *            the certificate chain
     * @return the certificate validation result
     */
    private SignatureCertValidation validateSignCert(CertificateToken[] tokenChain) {
        // Unwraps the certificates in chain order, keeping the signing certificate position. An
        // empty token array gives an empty chain.
        X509Certificate[] chain = new X509Certificate[tokenChain.length];
        for (int i = 0; i < tokenChain.length; i++) {
            chain[i] = tokenChain[i].getCertificate();
        }
        return validateSignCert(chain);
    }

    /**
     * Validates the signing certificate of the certificate params. A previous validation stored in the params is
     * re-run; otherwise the key info chain is validated and the result stored in the params.
     *
     * @param params
     *            the certificate params classes hierarchy
     * @return the certificate validation result
     * @throws ANFCertificateException
     *             if no valid signing certificate was found
     */
    public synchronized SignatureCertValidation validateSignCert(CertificateParams params) {
        // Synchronized on this instance so that concurrent calls through the same signature object
        // cannot both create and store a validation for the same params.
        SignatureCertValidation validateSignCert = params.getSignCertValidation();
        if (validateSignCert == null) {
            validateSignCert = validateSignCert(params.getKeyInfo().getCertificateChain());
            params.setSignCertValidation(validateSignCert);
        } else {
            // A stored validation is re-run with the flags and controllers it was created with,
            // not the current values of this instance.
            validateSignCert.validateSignCert();
        }
        X509Certificate signCert = validateSignCert.getCertificate();
        // The result is stored in the params before this check. A failed validation therefore
        // stays attached, and the next call re-runs it instead of rebuilding it.
        if (signCert == null) {
            throw new ANFCertificateException("ERR_NO_VALID_SIGN_CERT");
        }
        return validateSignCert;
    }

    /**
     * Generates a temporal signature file
     *
     * @param src
     *            the signatured file
     * @return the temporal signed file
     */
    protected File createTempSignFile(File src) {
        // Each call gets its own random subdirectory, so sources with the same name never collide.
        // Only the directory is created, not the file, and a failed mkdirs is not detected here.
        File tempDir = new File(Files.anf(), UUID.randomUUID().toString());
        tempDir.mkdirs();
        return new File(tempDir, src.getName());
    }

    /**
     * Returns the TSL controller
     *
     * @return the tsl controller
     */
    public TSLController getTslController() {
        return tslController;
    }

    /**
     * Get the credentials controller used for deviceVerification
     *
     * @return the credentials controller used for deviceVerification
     */
    public CredentialsController getCredentialsController() {
        return credentialsController;
    }

    /**
     * Sets true if it should be perfomed qualification control on signature
     *
     * @param validateIfCertIsQualified
     *            true if it should be perfomed qualification control on signature
     */
    public void setValidateIfCertIsQualified(boolean validateIfCertIsQualified) {
        this.validateIfCertIsQualified = validateIfCertIsQualified;
    }

    /**
     * Sets true if it should be perfomed OCSP status control on signature
     *
     * @param validateCertOCSPStatus
     *            true if it should be perfomed OCSP status control on signature
     */
    public void setValidateCertOCSPStatus(boolean validateCertOCSPStatus) {
        this.validateCertOCSPStatus = validateCertOCSPStatus;
    }

    /**
     * Checks if it should be perfomed OCSP status control on signature
     *
     * @return true if it should be perfomed OCSP status control on signature
     */
    public boolean isValidateCertOCSPStatus() {
        return validateCertOCSPStatus;
    }

    /**
     * Checks if it should be perfomed qualification status control on signature
     *
     * @return true if it should be perfomed qualification status control on signature
     */
    public boolean isValidateIfCertIsQualified() {
        return validateIfCertIsQualified;
    }

    /**
     * Set the credentials controller used for deviceVerification
     *
     * @param credentialsController
     *            the credentials controller used for deviceVerification
     */
    public void setCredentialsController(CredentialsController credentialsController) {
        // Only validations created after this call use the new controller. Ones already stored in
        // params keep the old one.
        this.credentialsController = credentialsController;
    }

    public ANFCertificateVerifier getCommonCertificateVerifier() {
        return commonCertificateVerifier;
    }

}
