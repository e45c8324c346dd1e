/*
 * Builds a validation result for a CAdES signature on top of the shared result base. It records
 * the signed message digest as the content hash and classifies the packaging from the CMS
 * structure; getSignedContent streams the original document held by the signature.
 */
package com.renmetia.cryptotoken.sign.validation.result;

import com.renmetia.cryptotoken.sign.validation.impl.SignatureResultImpl;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;

import eu.europa.esig.dss.cades.validation.CAdESSignature;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.InputStream;

import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.util.encoders.Hex;

public class CadesSignatureResult extends SignatureResultImpl {
    private static final long serialVersionUID = 1L;

    public CadesSignatureResult(String id, boolean integrity) {
        super(id, integrity);
    }

    public CadesSignatureResult(ANFCertificateVerifier verifier, Reports reports, DefaultAdvancedSignature signature, boolean doOCSPValidation) {
        super(verifier, reports, signature, doOCSPValidation);
        // For any other signature type only the base constructor's work applies, and the hash and
        // packaging are not set here.
        if (signature instanceof CAdESSignature) {
            CAdESSignature cades = (CAdESSignature) signature;
            setContentHash(getSignature().getMessageDigestValue());
            System.out.println("hash:"+new String(Hex.encode(getContentHash())));
            CMSTypedData signedContent = cades.getCmsSignedData().getSignedContent();
            // A CMS SignedData without encapsulated content means the data was signed separately,
            // so the signature is detached; when the content is carried inside, it is enveloping.
            if (signedContent == null) {
                signaturePackaging = SignaturePackaging.DETACHED;
            } else {
                signaturePackaging = SignaturePackaging.ENVELOPING;
            }
        }
    }

    @Override
    public CAdESSignature getSignature() {
        return (CAdESSignature) super.getSignature();
    }

    @Override
    public InputStream getSignedContent() {
        return getSignature().getOriginalDocument().openStream();
    }
}
