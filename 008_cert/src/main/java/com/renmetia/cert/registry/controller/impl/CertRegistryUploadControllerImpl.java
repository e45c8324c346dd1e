/*
 * Registers a certificate profile. The profile is serialized to JSON and signed with the stored
 * signing certificate through a file round trip. The result is then Base64-encoded and sent to a
 * registry client together with the certificate's localizator and serial number. The certificate,
 * profile and client configuration are set once in the constructor and read on every call, while a
 * new client is built per call. Any failure, including a reply whose success flag is false, leaves
 * as CertRegistryUploadException.
 */
package com.renmetia.cert.registry.controller.impl;

import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.CertProfileFactory;
import com.renmetia.cert.registry.client.CertRegistryClient;
import com.renmetia.cert.registry.client.impl.DefaultCertRegistryClient;
import com.renmetia.cert.registry.client.request.CertUploadRegistry;
import com.renmetia.cert.registry.client.response.CertRegistryResponse;
import com.renmetia.cert.registry.controller.CertRegistryUploadController;
import com.renmetia.cert.registry.exception.CertRegistryUploadException;
import com.renmetia.cryptotoken.device.CertificateInfo;
import com.renmetia.cryptotoken.oid.OIDUtils;
import com.renmetia.cryptotoken.sign.ARSignature;
import com.renmetia.cryptotoken.sign.ar.params.ARSignatureParams;
import com.renmetia.cryptotoken.sign.factory.SignatureFactory;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.CertificateParamsFactory;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.token.SignatureTokenFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

public class CertRegistryUploadControllerImpl implements CertRegistryUploadController {

    private CertificateInfo signCert;
    private CertProfile profile;
    private ClientConfig clientConfig;

    public CertRegistryUploadControllerImpl(CertificateInfo signCert, CertProfile profile, ClientConfig clientConfig) {
        this.signCert = signCert;
        this.profile = profile;
        this.clientConfig = clientConfig;
    }

    @Override
    public CertRegistryResponse createCertRegistry(String localizator) {
        try {
            // localizator
            String arLoc = OIDUtils.getLocalizator(this.signCert.getCert());
            // The serial goes out in decimal, as BigInteger.toString gives it; serial 255 is sent
            // as "255".
            String arSerial = this.signCert.getCert().getSerialNumber().toString();
            
            String json = CertProfileFactory.toJson(profile);
            
            // Signing happens before the client is built, so a signing failure means nothing is
            // sent to the registry.
            String signedRequest = signRequest(json, localizator, this.signCert);

            CertRegistryClient client = new DefaultCertRegistryClient(clientConfig);
            // The signed request is Base64-encoded before upload. The literal values and the
            // profile's type name are sent next to the caller's localizator and the signing
            // certificate's localizator and serial.
            CertUploadRegistry registry = new CertUploadRegistry(localizator, 
                    Base64.getEncoder().encodeToString(signedRequest.getBytes()), 
                    "ANF", arLoc, arSerial, "AR", profile.getTypeName()); 
            
            CertRegistryResponse resp = client.uploadCertRegistry(registry);
            // A reply that reports failure becomes an exception carrying the server's error text,
            // which the catch below wraps like any other failure.
            if (!resp.isSuccess()) {
                throw new Exception(resp.getError());
            }

            return resp;
        } catch (Exception e) {
            // Checked and unchecked failures alike leave as the unchecked
            // CertRegistryUploadException, so this method never returns null.
            throw new CertRegistryUploadException(e);
        }
    }

    /**
     * Writes the JSON to localizator.slc in the Files.anf() directory and signs it into
     * localizator.sig with an AR signature built from the given certificate. It then reads the
     * .sig back as the result. The bytes are encoded and decoded with the platform default
     * charset.
     */
    private String signRequest(String json, String localizator, CertificateInfo signCert2) throws IOException, FileNotFoundException {
        File src = new File(com.renmetia.cryptotoken.io.Files.anf(), localizator + ".slc");
        // Try-with-resources closes the stream, so the JSON is fully written before the signer
        // reads the file.
        try (FileOutputStream out = new FileOutputStream(src)) {
            IOUtils.write(json.getBytes(), out);
        }
        File dest = new File(com.renmetia.cryptotoken.io.Files.anf(), localizator + ".sig");
        SignatureToken signToken = SignatureTokenFactory.buildFrom(signCert2);
        CertificateParams certParams = CertificateParamsFactory.createCertificateParams(signToken);
        ARSignatureParams params = new ARSignatureParams(certParams);
        ARSignature arSignature = new SignatureFactory().arSignature();
        // The qualified-certificate check named by this setter is switched off before signing.
        arSignature.setValidateIfCertIsQualified(false);
        
        // sign reads src and writes dest, and dest is read only after this call returns.
        arSignature.sign(params, src, dest);
        
        byte[] signedContent = null;
        // The whole .sig file is read into memory and turned into the returned string.
        try (FileInputStream in = new FileInputStream(dest)) {
            signedContent = IOUtils.toByteArray(in);
        }
        String signedRequest = new String(signedContent);
        
        return signedRequest;
    }

}
