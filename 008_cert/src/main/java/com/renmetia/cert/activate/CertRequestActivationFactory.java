/*
 * Builds the two activation variants from a client configuration and a CSR file. One keeps keys in
 * a PKCS12 keystore file opened with a supplied PIN; the other uses a PKCS#11 device chosen by
 * manager type and serial number.
 */
package com.renmetia.cert.activate;

import com.renmetia.cert.activate.impl.CertRequestActivationPFX;
import com.renmetia.cert.activate.impl.CertRequestActivationPKCS11;
import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cryptotoken.tkmanager.ManagerType;

import java.io.File;
import java.util.function.Supplier;

public class CertRequestActivationFactory  {

    public static CertRequestActivation createCertRequestActivationPFX(ClientConfig clientConfig, File csr, File keyStore, 
                Supplier<char[]> pinSupplier) {
        // The argument order changes here: the constructor takes the PIN supplier before the
        // keystore file.
        return new CertRequestActivationPFX(clientConfig, csr, pinSupplier, keyStore);
    }

    public static CertRequestActivation createCertRequestActivationPKCS11(ClientConfig clientConfig, File csr, ManagerType type, String deviceSerialNumber) {
        return new CertRequestActivationPKCS11(clientConfig, csr, type, deviceSerialNumber);
    }
}
