package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.api.sign.SignParams;
import com.renmetia.cryptotoken.sign.commitments.ANFCommitmentType;
import com.renmetia.cryptotoken.sign.params.CertificateParams;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SerializableSignatureParameters;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

import java.util.List;

/**
 * <p>
 * Interface that define methods to be implemented as params base for signing operation
 * </p>
 */
public interface SignatureParams<E extends SerializableSignatureParameters> extends SignParams {

    /**
     * Get the signature policy object
     */
    public Policy getSignaturePolicy();

    /**
     * Set the signature policy object
     * 
     * @param signaturePolicy
     *            the signature policy to set
     */
    public void setSignaturePolicy(Policy signaturePolicy);

    /**
     * Return current signature parameters
     *
     * @return the signature parameters
     */
    public E getParameters();

    /**
     * Returns Time stamp source to be applied on sign process
     *
     * @return the time stamp source
     */
    public TSPSource getTspSource();

    /**
     * Sets a signature aspect level to apply on sign
     *
     * @param level
     *            the signature level
     */
    public void setLevel(SignatureLevel level);

    /**
     * Returns the digest algorithm used
     *
     * @return the digest algorithm
     */
    public DigestAlgorithm getDigestAlg();

    /**
     * Get the signature aspect level
     *
     * @return the signature level
     */
    public SignatureLevel getLevel();

    /**
     * Returns the certificate params subclass hierarchy used
     *
     * @return the certificate params subclass hierarchy used
     */
    public CertificateParams getCertificateParams();

    /**
     * Returns the list of commitments signed
     *
     * @return the list of commitments signed
     */
    public List<ANFCommitmentType> getCommitments();

    /**
     * Sets the list of commitments to sign
     *
     * @param commitments
     *            the list of commitments to sign
     */
    public void setCommitments(List<ANFCommitmentType> commitments);
}
