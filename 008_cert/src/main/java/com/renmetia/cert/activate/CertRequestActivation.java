/*
 * Declares the activation entry points. One fetches a profile by code and password, and the others
 * take a profile directly. Two further methods run a single step: one only generates a request,
 * the other only uploads a CSR.
 */
package com.renmetia.cert.activate;

import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.ContactInfo;
import com.renmetia.cert.request.upload.client.response.CertUploadResponse;
import com.renmetia.pkcs10.PKCS10Request;

public interface CertRequestActivation {

    CertActivationResult activateCertRequest(String code, String password);

    CertActivationResult activateCertRequest(String localizator, CertProfile profile);

    /**
     * The two-argument overload in the shared implementation calls this one with a null statusUrl.
     */
    CertActivationResult activateCertRequest(String localizator, CertProfile profile, String statusUrl);

    CertGenerationResult generateCertRequest(CertProfile profile);

    CertUploadResponse uploadCSRRequest(String profile, PKCS10Request csr, ContactInfo contactInfo);
}
