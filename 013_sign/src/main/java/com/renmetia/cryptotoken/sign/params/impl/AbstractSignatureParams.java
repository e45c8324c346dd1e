/*
 * Wraps a DSS signature parameters object of type P and keeps its digest algorithm, level,
 * packaging, signing certificate, chain, policy and commitment types in step with these fields.
 * Subclasses supply the concrete DSS object through createParameters, which fillParameters calls
 * before writing the configured values into it. Policy and commitments go into the object's
 * B-level section, so parameters must exist before either setter runs. The level also decides
 * whether getTspSource returns the certificate side's timestamp source.
 */
package com.renmetia.cryptotoken.sign.params.impl;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.commitments.ANFCommitmentType;
import com.renmetia.cryptotoken.sign.params.CertificateParams;

import eu.europa.esig.dss.enumerations.CommitmentType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SerializableTimestampParameters;
import eu.europa.esig.dss.signature.AbstractSignatureParameters;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

import java.util.ArrayList;
import java.util.List;

/**
 * @param <P>
 *            parámetros DSS de la firma
 * @param <T>
 *            parámetros del sello de tiempo
 */
public abstract class AbstractSignatureParams<P extends AbstractSignatureParameters<T>, T extends SerializableTimestampParameters> {

    private static final Logger log = Logger.getLogger(AbstractSignatureParams.class);
    protected P parameters;
    protected DigestAlgorithm digestAlg;
    protected SignatureLevel level;
    protected SignaturePackaging packaging;
    private Policy signaturePolicy;
    private CertificateParams certificateParams;
    private List<ANFCommitmentType> commitments;

    /**
     * Adopts an already built DSS object. Its digest, level and packaging are read back into the
     * fields, while its signing certificate and chain are replaced by those of certificateParams.
     */
    protected AbstractSignatureParams(CertificateParams certificateParams, P params) {
        digestAlg = params.getDigestAlgorithm();
        level = params.getSignatureLevel();
        packaging = params.getSignaturePackaging();
        this.certificateParams = certificateParams;
        this.parameters = params;
        synchronized(parameters) {
            parameters.setSigningCertificate(certificateParams.getSignCert());
            parameters.setCertificateChain(certificateParams.getCertificates());
        }
        setCommitments(commitments);
        setSignaturePolicy(signaturePolicy);
    }

    protected AbstractSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
            SignatureLevel level, SignaturePackaging packaging) {
        this(certificateParams, digestAlg, level, packaging, null);
    }

    protected AbstractSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
            SignatureLevel level, SignaturePackaging packaging, Policy signaturePolicy) {
        this(certificateParams, digestAlg, level, packaging, signaturePolicy, null);
    }

    protected AbstractSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
            SignatureLevel level, SignaturePackaging packaging, Policy signaturePolicy, List<ANFCommitmentType> commitments) {
        this.digestAlg = digestAlg;
        this.level = level;
        this.packaging = packaging;
        this.certificateParams = certificateParams;
        // Must run before setCommitments and setSignaturePolicy, which write into
        // parameters.bLevel() and would throw NullPointerException while parameters is still null.
        fillParameters();
        setCommitments(commitments);
        setSignaturePolicy(signaturePolicy);
    }

    public P getParameters() {
        return parameters;
    }

    protected abstract P createParameters();

    protected void fillParameters() {
        double t1 = System.nanoTime();
        parameters = createParameters();
        parameters.setDigestAlgorithm(digestAlg);
        // The same algorithm is used for the signature digest and the reference digests.
        parameters.setReferenceDigestAlgorithm(digestAlg);
        parameters.setSignatureLevel(level);
        parameters.setSignaturePackaging(packaging);
        synchronized(parameters) {
            parameters.setSigningCertificate(certificateParams.getSignCert());
            parameters.setCertificateChain(certificateParams.getCertificates());
        }
        // Elapsed nanoseconds divided by one million give milliseconds, e.g. 2,500,000 ns logs as
        // 2.5 ms.
        log.info("params in " + (double) (System.nanoTime() - t1) / 1000000d + " ms");
    }

    public DigestAlgorithm getDigestAlg() {
        return digestAlg;
    }

    /**
     * Changes only the field, as setLevel and setPackaging also do. A DSS object that is already
     * filled keeps its earlier digest, level and packaging.
     */
    public void setDigestAlg(DigestAlgorithm digestAlg) {
        this.digestAlg = digestAlg;
    }

    public SignatureLevel getLevel() {
        return level;
    }

    public void setLevel(SignatureLevel level) {
        this.level = level;
    }

    public SignaturePackaging getPackaging() {
        return packaging;
    }

    public void setPackaging(SignaturePackaging packaging) {
        this.packaging = packaging;
    }

    /**
     * Baseline-B levels get null, so no timestamp source is offered; any other level, such as
     * XAdES_BASELINE_T, gets the source from certificateParams. The switch reads the current level
     * field, so setLevel changes the outcome, and a null level throws NullPointerException.
     */
    public TSPSource getTspSource() {
        TSPSource tspSource = null;
        switch(level) {
        case CAdES_BASELINE_B:
        case PAdES_BASELINE_B:
        case XAdES_BASELINE_B:
            tspSource = null;
            break;
        default:
            tspSource = certificateParams.getTspSource();
            break;
        }
        return tspSource;
    }

    public Policy getSignaturePolicy() {
        return signaturePolicy;
    }

    /**
     * A null policy clears only the field; a policy set earlier stays in the DSS object's B-level
     * section.
     */
    public void setSignaturePolicy(Policy signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
        if(signaturePolicy != null) {
            parameters.bLevel().setSignaturePolicy(signaturePolicy);
        }
    }

    public CertificateParams getCertificateParams() {
        return certificateParams;
    }

    public List<ANFCommitmentType> getCommitments() {
        return commitments;
    }

    /**
     * A null list is ignored and the earlier commitments stay in place. Otherwise the entries are
     * copied into a new List<CommitmentType>, because a List<ANFCommitmentType> cannot be passed
     * where the DSS setter expects a list of the base type.
     */
    public void setCommitments(List<ANFCommitmentType> commitments) {
        if(commitments != null) {
            this.commitments = commitments;
            List<CommitmentType> commitmentTypes = new ArrayList<>();
            commitmentTypes.addAll(commitments);
            parameters.bLevel().setCommitmentTypeIndications(commitmentTypes);
        }
    }

}
