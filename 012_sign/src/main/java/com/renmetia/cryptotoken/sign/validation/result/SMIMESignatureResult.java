/*
 * Builds validation results for S/MIME CMS signatures in two ways: from a DSS signature through
 * the shared base constructor, or directly from a CMSSignedData, which may first be unwrapped from
 * a time-stamped CMS container. The direct path runs init. init reads an embedded OCSP response,
 * extracts the certificate chain and verifies every signer info against the chain's end
 * certificate. It then derives the digest and signature algorithm names from the first signer,
 * checks the chain status, and can fetch OCSP for the signing certificate. Certificate and CMS
 * failures are collected in errors instead of being thrown.
 */
package com.renmetia.cryptotoken.sign.validation.result;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.ocsp.CertStatus;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.validation.impl.SignatureResultImpl;
import com.renmetia.cryptotoken.sign.validation.tsu.TimeStampDataImpl;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;
import com.renmetia.cryptotoken.utils.AdditionalSignatureInformation;
import com.renmetia.cryptotoken.utils.CMSUtils;
import com.renmetia.cryptotoken.utils.TSPAlgoritmos;

import eu.europa.esig.dss.cades.validation.CAdESSignature;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.SignerInformationVerifierProvider;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;

public class SMIMESignatureResult extends SignatureResultImpl {
   private static final Logger log = Logger.getLogger(SMIMESignatureResult.class);
   private static final long serialVersionUID = 1L;
   /**
    * Time-stamped container given to the third constructor; its tokens feed tsData and its content
    * becomes signedData.
    */
   private CMSTimeStampedData tsdata;
   private CMSSignedData signedData;

   public SMIMESignatureResult(ANFCertificateVerifier verifier, String sourceFileName, Reports reports, DefaultAdvancedSignature signature,
         boolean doOCSPValidation) {
      super(verifier, reports, signature, doOCSPValidation);
      // On the DSS path only the file name, packaging and content hash are set here; init is not
      // run.
      this.fileName = sourceFileName;
      signaturePackaging = SignaturePackaging.ENVELOPED;
      if (signature instanceof CAdESSignature) {
         setContentHash(getSignature().getMessageDigestValue());
         System.out.println("hash:"+new String(Hex.encode(getContentHash())));
      }
   }

   public SMIMESignatureResult(String id, CMSSignedData data, AdditionalSignatureInformation additionalSignatureInformation, boolean doOCSPValidation) {
      init(id, data, additionalSignatureInformation, doOCSPValidation);
   }

   public SMIMESignatureResult(String id, CMSTimeStampedData tsdata, CMSProcessable contentFile, AdditionalSignatureInformation additionalSignatureInformation,
         boolean doOCSPValidation) {
      super((String) null, doOCSPValidation);
      this.id = id;
      this.tsdata = tsdata;
      try {
         TimeStampToken[] tokens = tsdata.getTimeStampTokens();
         for (int i = 0; i < tokens.length; i++) {
            TimeStampToken token = tokens[i];
            TimeStampDataImpl tsd = new TimeStampDataImpl(token, tsdata, false);
            tsData.add(tsd);
         }
         // Without separate content, the container's encapsulated content is parsed alone; with
         // it, the content file supplies the detached data that the signatures cover.
         if (contentFile == null) {
            signedData = new CMSSignedData(tsdata.getContent());
         } else {
            signedData = new CMSSignedData(contentFile, tsdata.getContent());
         }
         init(id, signedData, additionalSignatureInformation, doOCSPValidation);
      } catch (Throwable e) {
         errors.add(e);
      }
   }

   private void init(String id, CMSSignedData data, AdditionalSignatureInformation additionalSignatureInformation, boolean doOCSPValidation) {
      this.id = id;
      this.signedData = data;
      try {
         BasicOCSPResponse response = getOCSPResponse();
         if (response != null) {
            ocspResult = ocspHandler.getValidationResult(response);
         }
         signingCertificateChain = CMSUtils.getCertificates(signedData);
         // getFinalCert returns an index into the chain; the certificate at that index is treated
         // as the signer for the integrity and OCSP checks.
         X509Certificate signCert = signingCertificateChain[CertUtils.getFinalCert(signingCertificateChain)];
         // coversWholeDocument is given the same value as integrity.
         this.coversWholeDocument = this.integrity = verifyIntegrity(signCert, Security.getProvider("BC"), signedData);
         // Only the first signer info feeds the algorithm and hash fields; with no signer infos,
         // next() throws NoSuchElementException, which is not among the exceptions caught below.
         SignerInformation sigInfo = data.getSignerInfos().getSigners().iterator().next();
         this.hashAlgorithmOid = sigInfo.getDigestAlgOID();
         if (hashAlgorithmOid != null) {
            hashAlgorithm = TSPAlgoritmos.getAlgName(hashAlgorithmOid);
            if (hashAlgorithm != null && !hashAlgorithm.isEmpty()) {
               String encryptionAlgOid = sigInfo.getEncryptionAlgOID();
               try {
                  // forOID throws IllegalArgumentException for an OID it does not know as a key
                  // algorithm, which leads to the fallback below.
                  encryptionAlgorithm = EncryptionAlgorithm.forOID(encryptionAlgOid).getName();
               } catch (IllegalArgumentException e) {
                  // the signer info may name the signature algorithm (ecdsa-with-SHA256) instead of the key's
                  try {
                     encryptionAlgorithm = SignatureAlgorithm.forOID(encryptionAlgOid).getEncryptionAlgorithm().getName();
                  } catch (IllegalArgumentException e2) {
                     // If neither lookup knows the OID, encryptionAlgorithm stays as it was, and
                     // signAlgorithm is built only when that value is non-empty.
                     log.error(e2);
                  }
               }
               if (encryptionAlgorithm != null && !encryptionAlgorithm.isEmpty()) {
                  // Hyphens are dropped from the digest name: a digest named SHA-256 with
                  // encryption algorithm ECDSA gives SHA256withECDSA.
                  signAlgorithm = hashAlgorithm.replace("-", "") + "with" + encryptionAlgorithm;
               }
            }
         }
         this.contentHash = sigInfo.getContentDigest();
         this.signingCertificateChainStatus = ocspHandler.verifyCertificateChain(signingCertificateChain);
         if (doOCSPValidation) {
            X509Certificate issuer = CertUtils.getIssuerCertificate(signingCertificateChain, signCert);
            // OCSP needs the issuer; when the chain lacks it, no OCSP query is made.
            if (issuer != null) {
               // Only the chain entry whose serial number equals the signing certificate's,
               // compared as decimal strings, receives the OCSP response and its status.
               for (int i = 0; i < signingCertificateChainStatus.size(); i++) {
                  CertStatus status = signingCertificateChainStatus.get(i);
                  if (status.getCert().getSerialNumber().toString().equals(signCert.getSerialNumber().toString())) {
                     BasicOCSPResp ocspResponse = ocspHandler.getOCSPResponse(signCert, issuer);
                     status.setOcspResponse(ocspResponse);
                     status.setStatusOCSP(ocspHandler.getStatus(ocspResponse));
                  }
               }
            }
         }
      } catch (CertificateException | CMSException e) {
         log.error(e);
         errors.add(e);
      }
   }

   /**
    * Verifies all signer infos against one certificate: the verifier provider ignores each signer
    * id and always builds a BC verifier for the given certificate. Returns false when there are no
    * signer infos; otherwise it returns the result of verifySignatures, which is false if any
    * signer fails.
    */
   public static boolean verifyIntegrity(final X509Certificate certificate, Provider provider, CMSSignedData firmado) throws CMSException {
      final JcaSimpleSignerInfoVerifierBuilder sigVerifBuilder = new JcaSimpleSignerInfoVerifierBuilder();
      SignerInformationVerifierProvider verifierProvider = new SignerInformationVerifierProvider() {
         public SignerInformationVerifier get(SignerId sid) throws OperatorCreationException {
            SignerInformationVerifier build = sigVerifBuilder.setProvider("BC").build(certificate);
            return build;
         }
      };
      if (firmado.getSignerInfos().size() == 0)
         return false;
      boolean verify = firmado.verifySignatures(verifierProvider);
      return verify;
   }

   private BasicOCSPResponse getOCSPResponse() {
      BasicOCSPResponse response = null;
      Store otherRevocationInfo = signedData.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response);
      if(otherRevocationInfo!=null) {
         // Only the first stored response is used; a parse failure is logged and null is returned,
         // so init leaves ocspResult unset.
         Collection matches = otherRevocationInfo.getMatches(null);
         if(matches!=null) {
            Iterator iter=matches.iterator();
            if(iter.hasNext()) {
               try {
                  // Stored items are parsed as full OCSPResponse structures, and the basic
                  // response is taken from their response bytes.
                  response=BasicOCSPResponse.getInstance(OCSPResponse.getInstance(iter.next()).getResponseBytes().getResponse().getOctets());
               }catch (Throwable e) {
                  log.error(e);
               }
            }
         }
      }
      return response;
   }

   @Override
   public CAdESSignature getSignature() {
      return (CAdESSignature) super.getSignature();
   }

   @Override
   public InputStream getSignedContent() {
      // No content stream is offered for S/MIME results; callers get null.
      return null;
   }
}
