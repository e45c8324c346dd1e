/*
 * Runs all checks on an OCSP response once, in the constructor, and keeps the results. It records
 * whether the response signature matches a key from one of its embedded certificates, the status
 * read through the handler from OCSPHandlerFactory, the responder certificate chain, and the
 * version, production time and signature algorithm. valid starts from that integrity result. It is
 * then cleared when the algorithm name is unknown or SHA1WITHRSA, or when the responder
 * certificate picked by getFinalCert was outside its validity period at production time. A
 * CertificateException during construction is only logged, leaving the later fields at their
 * defaults. The getters return the stored values, apart from getRevocationTime, which reads the
 * response again.
 */
package com.renmetia.cryptotoken.ocsp.impl;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.ocsp.OCSPValidationResult;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.ocsp.OCSPHandlerFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class OCSPValidationResultImpl implements OCSPValidationResult
{

  private static final Logger log = Logger.getLogger(OCSPValidationResultImpl.class);

  /**
   * One finder shared by all instances, turning the signature OID into a name such as SHA1WITHRSA.
   */
  private static final DefaultAlgorithmNameFinder algorithmNameFinder = new DefaultAlgorithmNameFinder();

  @JsonIgnore
  private BasicOCSPResp resp;

  private boolean integrity = false;

  private boolean valid = false;

  private String status;

  @JsonIgnore
  private X509Certificate[] responderCertChain;

  private Date producedAt;

  private ASN1ObjectIdentifier signatureAlgOid;

  private int version;

  private String signAlgorithmName;

  /**
   * Leaves integrity and valid false and every other field unset.
   */
  public OCSPValidationResultImpl()
  {
  }

  public OCSPValidationResultImpl(BasicOCSPResp resp)
  {

    this.resp = resp;

    try
    {

      // resp must not be null: validateOCSPResp returns false for null, but getStatus and getCerts
      // below dereference it.
      this.integrity = validateOCSPResp(resp);

      this.status = OCSPHandlerFactory.ocspHandler().getStatus(resp);

      X509CertificateHolder[] certs = resp.getCerts();

      this.responderCertChain = new X509Certificate[certs.length];

      for (int i = 0; i < certs.length; i++)
      {
        // Each embedded holder is converted with the BC provider; a conversion failure skips the
        // rest of the constructor.
        this.responderCertChain[i] = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certs[i]);
      }

      // With one embedded certificate, or when the first two have equal signatures, the chain is
      // rebuilt from the first by CertUtils.buildChain; otherwise the embedded list is kept
      // unchanged.
      if (this.responderCertChain.length >= 1)
      {
        if (this.responderCertChain.length == 1)
        {
          this.responderCertChain = CertUtils.buildChain(new X509Certificate[] {this.responderCertChain[0]});
        }
        else
        {
          if (Arrays.equals(this.responderCertChain[0].getSignature(), this.responderCertChain[1].getSignature()))
          {
            this.responderCertChain = CertUtils.buildChain(new X509Certificate[] {this.responderCertChain[0]});
          }
        }
      }

      this.version = resp.getVersion();
      this.producedAt = resp.getProducedAt();
      this.signatureAlgOid = resp.getSignatureAlgOID();
      this.signAlgorithmName = algorithmNameFinder.getAlgorithmName(this.signatureAlgOid);

      this.valid = this.integrity;
      if (this.valid)
      {
        // SHA1WITHRSA is rejected by name; any other algorithm with a known name, e.g.
        // SHA256WITHRSA, passes.
        this.valid = this.signAlgorithmName != null && !this.signAlgorithmName.equals("SHA1WITHRSA");

        if (this.valid && this.responderCertChain != null)
        {
          int finalCert = CertUtils.getFinalCert(this.responderCertChain);
          if (finalCert != -1)
          {
            X509Certificate ocspCert = this.responderCertChain[finalCert];

            try
            {
              // Validity is checked at producedAt, not at the current time, so an older response
              // whose responder certificate has since expired can still pass.
              ocspCert.checkValidity(this.producedAt);
              this.valid = true;
            }
            catch (Exception e)
            {
              this.valid = false;
            }
          }
        }
      }
    }
    catch (CertificateException e)
    {
      log.error(e);
    }

  }

  public OCSPValidationResultImpl(BasicOCSPResponse response)
  {
    // Wraps the ASN.1 structure in Bouncy Castle's BasicOCSPResp and runs the same checks.
    this(new BasicOCSPResp(response));
  }

  /**
   * Not part of valid: checks that the certificate chosen by getFinalCert is signed by its issuer
   * from responderCertChain, and returns false when there is no chain, no chosen certificate, no
   * issuer or a bad signature.
   */
  public boolean validateOCSPResponderCert()
  {
    boolean isValid = false;

    if (this.responderCertChain != null)
    {
      int finalCert = CertUtils.getFinalCert(this.responderCertChain);
      if (finalCert != -1)
      {
        X509Certificate cert = this.responderCertChain[finalCert];
        X509Certificate issuerCertificate = CertUtils.getIssuerCertificate(this.responderCertChain, cert);

        if (issuerCertificate != null)
        {
          try
          {
            cert.verify(issuerCertificate.getPublicKey());
            isValid = true;
          }
          catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException
              | SignatureException e)
          {
            log.error(e);
          }

        }
      }
    }

    return isValid;
  }

  public boolean validateOCSPResp(BasicOCSPResp resp)
  {
    if (resp == null)
    {
      return false;
    }

    X509CertificateHolder[] certs = resp.getCerts();

    boolean isValid = false;

    if (certs != null && certs.length > 0)
    {
      JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder().setProvider("BC");

      // Tries each embedded certificate's key until one verifies the response signature; a key
      // that cannot build a verifier is logged and skipped, and no embedded certificates means
      // false.
      for (int i = 0; !isValid && i < certs.length; i++)
      {
        X509CertificateHolder cert = certs[i];
        try
        {
          ContentVerifierProvider verifier = builder.build(cert.getSubjectPublicKeyInfo());
          isValid = resp.isSignatureValid(verifier);
        }
        catch (OperatorCreationException | OCSPException e)
        {
          log.error(e);
        }
      }
    }

    return isValid;
  }

  public BasicOCSPResp getResp()
  {
    return resp;
  }

  public boolean isValid()
  {
    return valid;
  }

  public boolean isIntegrity()
  {
    return integrity;
  }

  public String getStatus()
  {
    return status;
  }

  public X509Certificate[] getResponderCertChain()
  {
    return responderCertChain;
  }

  public Date getProducedAt()
  {
    return producedAt;
  }

  public ASN1ObjectIdentifier getSignatureAlgOid()
  {
    return signatureAlgOid;
  }

  public int getVersion()
  {
    return version;
  }

  public String getSignAlgorithmName()
  {
    return signAlgorithmName;
  }

  public Date getRevocationTime() {
    
    Date revocationTime = null;
    
      if (resp != null) {
        SingleResp[] responses = resp.getResponses();
        if (responses != null && responses.length >= 1) {
          SingleResp response = responses[0];
          CertificateStatus ocspStatus = response.getCertStatus();
          // Only the first single response is read; any status other than revoked, including good
          // (null), leaves the result null.
          if (ocspStatus != null && (Object) ocspStatus instanceof RevokedStatus) {
            RevokedStatus revokedStatus = (RevokedStatus) (Object) ocspStatus;
            revocationTime = revokedStatus.getRevocationTime();
          }         
        }
      }
      return revocationTime;
  }
}
