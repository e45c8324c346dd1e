/*
 * A read view of what a generator produces: the PKCS#10 request, a self-signed certificate, the
 * key store and a policy string. The validation messages are the only part that can be set.
 */
package com.renmetia.cert.generator;

import com.renmetia.cert.validation.client.response.CertValidationMessage;
import com.renmetia.pkcs10.PKCS10Request;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

public interface CertGenerationResult {

    PKCS10Request getPkcs10();

    X509Certificate getSelfSignedCert();

    KeyStore getStore();

    void setValidationMessages(List<CertValidationMessage> validationMessages);

    List<CertValidationMessage> getValidationMessages();

    String getPolicy();
}
