/*
 * An activation variant that keeps generated keys in a keystore file. It passes the CSR file, the
 * keystore file, the PKCS12 store type and the BC provider to the default generator, together with
 * the validation client.
 */
package com.renmetia.cert.activate.impl;

import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.generator.CertGenerator;
import com.renmetia.cert.generator.impl.DefaultCertGenerator;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.validation.client.CertValidationClient;

import java.io.File;
import java.util.function.Supplier;

public class CertRequestActivationPFX extends CertAbstractRequestActivation {

    /**
     * The target keystore file; the password the inherited PIN supplier returns goes to the
     * generator along with it.
     */
    private File keyStore;

    public CertRequestActivationPFX(ClientConfig clientConfig, File csr, Supplier<char[]> pinRequest, File keyStore) {
        super(clientConfig, csr, pinRequest);
        this.keyStore = keyStore;
    }

    @Override
    protected CertGenerator createCertGenerator(CertProfile profile, CertValidationClient validationClient) {
        return new DefaultCertGenerator(profile, csr, keyStore, "PKCS12", "BC", validationClient);
    }
}
