/*
 * Hands out a CertRegistryUploadControllerImpl typed as its interface. The signing certificate,
 * profile and client configuration passed here are fixed for every createCertRegistry call on that
 * controller.
 */
package com.renmetia.cert.registry.controller;

import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.registry.controller.impl.CertRegistryUploadControllerImpl;
import com.renmetia.cryptotoken.device.CertificateInfo;

public class CertRegistryFactory {

    public static CertRegistryUploadController createCertRegistryController(CertificateInfo signCert, CertProfile profile,
            ClientConfig clientConfig) {
        CertRegistryUploadController controller = new CertRegistryUploadControllerImpl(signCert, profile, clientConfig);
        return controller;
    }

}
