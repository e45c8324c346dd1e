/*
 * A mutable holder returned by the activation flow. The constructor stores the profile, generation
 * result and upload response as given, and each setter replaces one of them. Neither checks for
 * null, so a null passed in comes back unchanged from the matching getter.
 */
package com.renmetia.cert.activate.impl;

import com.renmetia.cert.activate.CertActivationResult;
import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.request.upload.client.response.CertUploadResponse;

public class CertActivationResultImpl implements CertActivationResult {

    private CertProfile profile;
    private CertGenerationResult generationResult;
    private CertUploadResponse uploadResponse;

    public CertActivationResultImpl(CertProfile profile, CertGenerationResult generationResult, CertUploadResponse uploadResponse) {
        super();
        this.profile = profile;
        this.generationResult = generationResult;
        this.uploadResponse = uploadResponse;
    }

    @Override
    public CertProfile getProfile() {
        return profile;
    }

    @Override
    public void setProfile(CertProfile profile) {
        this.profile = profile;
    }

    @Override
    public CertGenerationResult getGenerationResult() {
        return generationResult;
    }

    @Override
    public void setGenerationResult(CertGenerationResult generationResult) {
        this.generationResult = generationResult;
    }

    @Override
    public CertUploadResponse getUploadResponse() {
        return uploadResponse;
    }

    @Override
    public void setUploadResponse(CertUploadResponse uploadResponse) {
        this.uploadResponse = uploadResponse;
    }
}
