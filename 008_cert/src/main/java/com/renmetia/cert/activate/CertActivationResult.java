/*
 * Bundles what one activation yields: the profile used, the generated request result and the
 * server's upload response. Each part can be read and replaced through its own getter and setter
 * pair.
 */
package com.renmetia.cert.activate;

import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.request.upload.client.response.CertUploadResponse;

public interface CertActivationResult {

    CertProfile getProfile();

    void setProfile(CertProfile profile);

    CertGenerationResult getGenerationResult();

    void setGenerationResult(CertGenerationResult generationResult);

    CertUploadResponse getUploadResponse();

    void setUploadResponse(CertUploadResponse uploadResponse);
}
