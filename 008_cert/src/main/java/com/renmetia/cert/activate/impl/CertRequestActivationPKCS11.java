/*
 * An activation variant that creates keys on a PKCS#11 device selected by manager type and serial
 * number. The validation client it receives is not passed on to this generator.
 */
package com.renmetia.cert.activate.impl;

import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.generator.CertGenerator;
import com.renmetia.cert.generator.impl.PKCS11CertGenerator;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.validation.client.CertValidationClient;
import com.renmetia.cryptotoken.tkmanager.ManagerType;

import java.io.File;

public class CertRequestActivationPKCS11 extends CertAbstractRequestActivation {

    private ManagerType type;
    private String deviceSerialNumber;

    public CertRequestActivationPKCS11(ClientConfig clientConfig, File csr, ManagerType type, String deviceSerialNumber) {
        // No PIN supplier is given, so generateCertRequest always hands this generator a null
        // password.
        super(clientConfig, csr, null);
        this.type = type;
        this.deviceSerialNumber = deviceSerialNumber;
    }

    @Override
    protected CertGenerator createCertGenerator(CertProfile profile, CertValidationClient validationClient) {
        return new PKCS11CertGenerator(profile, csr, type, deviceSerialNumber);
    }
}
