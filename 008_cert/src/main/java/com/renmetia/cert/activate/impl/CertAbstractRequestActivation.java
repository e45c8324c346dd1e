/*
 * Runs the shared activation flow: download a pending request by locator and password, rebuild its
 * profile from JSON, generate a certificate request with keys, then upload it and wrap all three
 * results. Subclasses choose only where keys live, by supplying the generator through
 * createCertGenerator. The upload client is built once per instance and reused, while download and
 * validation clients are created anew on each call. Failures surface as ActivationException
 * carrying an error code.
 */
package com.renmetia.cert.activate.impl;

import com.renmetia.cert.activate.CertActivationResult;
import com.renmetia.cert.activate.CertRequestActivation;
import com.renmetia.cert.activate.exception.ActivationException;
import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.generator.CertGenerator;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.CertProfileFactory;
import com.renmetia.cert.profile.ContactInfo;
import com.renmetia.cert.request.download.client.CertDownloadRequestClient;
import com.renmetia.cert.request.download.client.impl.DefaultCertDownloadRequestClient;
import com.renmetia.cert.request.download.client.response.CertDownloadRequestResponse;
import com.renmetia.cert.request.upload.client.CertUploadClient;
import com.renmetia.cert.request.upload.client.impl.DefaultCertUploadClient;
import com.renmetia.cert.request.upload.client.response.CertUploadResponse;
import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.validation.client.CertValidationClient;
import com.renmetia.cert.validation.client.impl.CertValidationClientImpl;
import com.renmetia.pkcs10.PKCS10Request;

import java.io.File;
import java.util.function.Supplier;

public abstract class CertAbstractRequestActivation implements CertRequestActivation {

    /**
     * Used to build every client; it is private, so subclasses reach it only through these
     * methods.
     */
    private ClientConfig clientConfig;
    protected File csr;
    /**
     * May be null, in which case generateCertRequest passes a null password to the generator.
     */
    protected Supplier<char[]> pinRequest;
    protected CertUploadClient uploadClient;

    public CertAbstractRequestActivation(ClientConfig clientConfig, File csr, Supplier<char[]> pinRequest) {
        super();
        this.clientConfig = clientConfig;
        this.csr = csr;
        this.pinRequest = pinRequest;
        // Provider setup runs in the constructor, so it happens before any generator runs; the PFX
        // subclass asks for the "BC" provider by name.
        AgregarProveedor.agregarBouncyCastleProvider();
        this.uploadClient = new DefaultCertUploadClient(clientConfig);
    }

    @Override
    public CertActivationResult activateCertRequest(String localizator, String password) {
        try {
            CertDownloadRequestClient downloadRequestClient = new DefaultCertDownloadRequestClient(clientConfig);

            CertDownloadRequestResponse downloadResponse = downloadRequestClient.downloadCertRequest(localizator, password);
            // A failed download stops the flow with ERR_DOWNLOAD_REQUEST and wraps the server's
            // error text in a plain Exception.
            if (!downloadResponse.isSuccess()) {
                throw new ActivationException("ERR_DOWNLOAD_REQUEST", new Exception(downloadResponse.getError()));
            }

            // The profile JSON is combined with the signed request returned in the same response.
            CertProfile profile = CertProfileFactory.fromJson(downloadResponse.getProfile(), downloadResponse.getSignedRequest());

            return activateCertRequest(localizator, profile);
        } catch (ActivationException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ActivationException("ERR_ACTIVATION", ex);
        }
    }

    @Override
    public CertActivationResult activateCertRequest(String localizator, CertProfile profile) {
        return this.activateCertRequest(localizator, profile, null);
    }

    @Override
    public CertActivationResult activateCertRequest(String localizator, CertProfile profile, String statusUrl) {

        // Generation comes first because the upload sends the generated result. When this overload
        // is called directly, exceptions from generation reach the caller unwrapped.
        CertGenerationResult generationResult = generateCertRequest(profile);

        CertUploadResponse uploadResponse = uploadClient.uploadSSL(localizator, profile, generationResult, statusUrl);
        // On failure the caller gets ERR_UPLOAD_SSL instead of the generation result.
        if (!uploadResponse.isSuccess()) {
            throw new ActivationException("ERR_UPLOAD_SSL", new Exception(uploadResponse.getError()));
        }

        return new CertActivationResultImpl(profile, generationResult, uploadResponse);
    }

    @Override
    public CertUploadResponse uploadCSRRequest(String profile, PKCS10Request csr, ContactInfo contactInfo) {
        // Unlike activation, an unsuccessful upload is returned as is, so the caller must check
        // isSuccess.
        CertUploadResponse uploadResponse = uploadClient.uploadCSR(profile, contactInfo, csr);
        return uploadResponse;
    }

    /**
     * Generate the Certificate Request
     */
    @Override
    public CertGenerationResult generateCertRequest(CertProfile profile) {
        // A fresh validation client is built on each call and handed to the subclass, which may
        // ignore it; the PKCS#11 variant does.
        CertValidationClient validationClient = new CertValidationClientImpl(clientConfig);
        CertGenerator certGenerator = createCertGenerator(profile, validationClient);
        // The PIN supplier is called once per generation; with no supplier the generator receives
        // null.
        char[] keyStorePassword = pinRequest != null ? pinRequest.get() : null;
        CertGenerationResult generationResult = certGenerator.createCert(keyStorePassword);

        return generationResult;
    }

    protected abstract CertGenerator createCertGenerator(CertProfile profile, CertValidationClient validationClient);
}
