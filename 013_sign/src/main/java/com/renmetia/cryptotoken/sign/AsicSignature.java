package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.api.sign.ANFSignature;
import com.renmetia.cryptotoken.api.sign.ExtendSignature;
import com.renmetia.cryptotoken.sign.asic.params.AsicAbstractSignatureParams;

import eu.europa.esig.dss.model.SerializableTimestampParameters;
import eu.europa.esig.dss.signature.AbstractSignatureParameters;

import java.io.File;
import java.util.List;

/**
 * ASIC signature interface for composite types
 */
public interface AsicSignature<P extends AbstractSignatureParameters<T>, T extends SerializableTimestampParameters, X extends AsicAbstractSignatureParams<P, T>>
                extends ANFSignature<X>, ExtendSignature<X> {

    /**
     * computes from original files the contents of the signatures of all documents wraped in ASIC and sign this contened
     *
     * @param p
     *            the signature params
     * @param fileList
     *            the list of original files
     * @param dest
     *            the destination file for signed ASIC stream
     */
    public void sign(X p, List<File> fileList, File dest);

    /**
     * computes from original files the contents of the signatures of all documents wraped in ASIC
     *
     * @param p
     *            the signature params
     * @param fileList
     *            the list of original files
     * @return the digest to sign
     */
    public byte[] digest(X p, List<File> fileList);

    /**
     * Signs files wrapped in ASIC using a previously computed signature value
     *
     * @param signatureParams
     *            the signature params
     * @param signature
     *            the signature value
     * @param fileList
     *            List of files to sign
     * @param destinationFile
     *            The destination file of signature
     */
    public void sign(X signatureParams, byte[] signature, List<File> fileList, File destinationFile);

}
