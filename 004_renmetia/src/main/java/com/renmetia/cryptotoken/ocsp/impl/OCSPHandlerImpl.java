/*
 * Fetches OCSP responses for a certificate and its issuer, reads the certificate status from them
 * and checks whole chains. getOCSPResponse keeps each answer in a cache keyed by both
 * certificates' signatures and reuses it while it was produced within the last five minutes.
 * Otherwise it asks the certificate's own OCSP URL, or the default URL when there is none, through
 * connectOCSP. validateOCSP retries the fetch up to three times and throws OCSPException unless
 * the status is GOOD. validateOCSPCertificateChain and verifyCertificateChain instead collect
 * CertStatus entries without throwing, and serial-number revocation lookups go straight to the
 * shared client.
 */
package com.renmetia.cryptotoken.ocsp.impl;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.ocsp.ANFOCSPClient;
import com.renmetia.cryptotoken.api.ocsp.CertStatus;
import com.renmetia.cryptotoken.api.ocsp.OCSPValidationResult;
import com.renmetia.cryptotoken.api.ocsp.model.RevocationSerialInfo;
import com.renmetia.cryptotoken.api.sign.exception.OCSPException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.ocsp.OCSPHandler;
import com.renmetia.cryptotoken.utils.CertURLUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

public class OCSPHandlerImpl implements OCSPHandler
{

  private static final Logger log = Logger.getLogger(OCSPHandlerImpl.class);

  /**
   * Shared client, used by getOCSPResponse and getSerialNumbersRevocationStatus; ocspClient()
   * hands out a new instance instead of this one.
   */
  private ANFOCSPClient ocspClient = new ANFOCSPClientImpl();

  /**
   * Fallback responder, read from the ocsp.url system property when it is set, used when the
   * certificate carries no OCSP URL.
   */
  private String defaultOCSPUrl = System.getProperty("ocsp.url", "https://ocsp.ca.example/spain/AV");

  public static final String GOOD = "Good";

  public static final String REVOKED = "Revoked";

  public static final String UNKNOWN = "Unknown";

  /**
   * Shared across threads through the synchronized wrapper; entries are only overwritten, never
   * evicted.
   */
  private Map<String, BasicOCSPResp> responseCache = Collections.synchronizedMap(new TreeMap<>());

  @Override
  public BasicOCSPResp getOCSPResponse(X509Certificate certificate, X509Certificate issuerCertificate)
  {
    // The key joins the Base64 signatures of the certificate and of its issuer with a hyphen, so
    // the same certificate under a different issuer gets its own entry.
    String cacheKey = Base64.getEncoder().encodeToString(certificate.getSignature()) + "-"
        + Base64.getEncoder().encodeToString(issuerCertificate.getSignature());

    BasicOCSPResp cachedResp = responseCache.get(cacheKey);

    if (cachedResp != null)
    {
      // A cached answer is reused only if produced after now minus five minutes; e.g. producedAt
      // 10:02 checked at 10:06 passes the 10:01 cutoff, while at 10:08 the cutoff is 10:03 and a
      // new request is made.
      java.util.Calendar cal = Calendar.getInstance();
      cal.add(Calendar.MINUTE, -5);
      if (cachedResp.getProducedAt().after(cal.getTime()))
      {
        return cachedResp;
      }
    }

    long time = System.nanoTime();

    log.info("CALLING getOCSPResponse()");
    BasicOCSPResp respuestaOCSP = null;
    String url = null;
    // PRIMERO PRUEBA POR EL OCSP DEL PROPIO CERTIFICADO, SI NO, POR LA URL POR
    // DEFECTO

    url = CertURLUtils.getOCSPURL(certificate);
    // A certificate without its own OCSP URL is sent to the default responder.
    if (url == null)
    {
      url = this.defaultOCSPUrl;
    }

    if (url != null)
    {
      log.info("PROBANDO CON URL OCSP DEL CERTIFICADO: " + url);
      respuestaOCSP = this.connectOCSP(this.ocspClient, certificate, issuerCertificate, url);
    }
    else
    {
      log.info("OCSP URL DEL CERTIFICADO NULL");
    }

    // Elapsed nanoseconds become whole milliseconds; e.g. 2,500,000 ns gives 2.5, truncated to 2.
    time = (long) (((System.nanoTime() - time)) / 1000000d);
    log.info("RETURNING getOCSPResponse(" + (respuestaOCSP != null ? "OK" : "NULL") + ") IN " + time + " MS");
    // The result is stored even when null, and a null entry fails the cache check, so the next
    // call fetches again.
    responseCache.put(cacheKey, respuestaOCSP);
    return respuestaOCSP;
  }

  @Override
  public BasicOCSPResp connectOCSP(ANFOCSPClient client, X509Certificate certificate, X509Certificate issuerCertificate,
      String url)
  {
    log.info("CONECTANDO OCSP: " + url);
    long time = System.nanoTime();
    // Uses the client passed in, not the field, so the caller decides which client makes the
    // request.
    BasicOCSPResp respuestaOCSP = client.getBasicOCSPResp(certificate, issuerCertificate, url);
    time = (long) (((System.nanoTime() - time)) / 1000000d);
    log.info("OCSP RESPONSE: " + (respuestaOCSP != null ? "OK" : "NULL") + " IN " + time + " MS FOR URL: " + url);
    return respuestaOCSP;
  }

  @Override
  public String getStatus(BasicOCSPResp respuestaOCSP)
  {

    SingleResp[] responses = respuestaOCSP.getResponses();
    // Only a response with exactly one single response is read; zero or several give null, which
    // validateOCSP treats as no status.
    if (responses.length == 1)
    {
      SingleResp resp = responses[0];
      Object certStatus = resp.getCertStatus();
      return checkStatusFromOcspResponse(certStatus);
    }

    return null;
  }

  @Override
  public String checkStatusFromOcspResponse(Object certStatus)
  {
    // In the Bouncy Castle OCSP API a null certificate status stands for good.
    if (certStatus == null)
    {
      return GOOD;
    }
    else if (certStatus instanceof RevokedStatus)
    {
      return REVOKED;
    }
    else if (certStatus instanceof RevokedStatus)
    {
      return REVOKED;
    }
    else if (certStatus instanceof UnknownStatus)
    {
      return UNKNOWN;
    }
    else if (certStatus instanceof UnknownStatus)
    {
      return UNKNOWN;
    }
    else
    {
      // Any other status type maps to configured text looked up under key 333.
      return Confis.get().getString("333");
    }
  }

  @Override
  public void validateOCSP(X509Certificate[] chain)
  {
    log.info("validando OCSP para cadena de tamano " + chain.length);
    // A result of -1 from getFinalCert means nothing is checked and no exception is thrown.
    int cert = CertUtils.getFinalCert(chain);
    if (cert != -1)
    {
      X509Certificate userCert = chain[cert];
      X509Certificate issuer = CertUtils.getIssuerCertificate(chain, userCert);
      try
      {
        log.info( //
            "se va a intentar 3 veces obtener el status OCSP del certificado " + userCert.getSubjectX500Principal());
        BasicOCSPResp resp = null;
        // At most three attempts, stopping at the first non-null response; each goes through the
        // cache, so a fresh cached entry ends the loop at once.
        for (int i = 0; i < 3 && resp == null; i++)
        {
          log.info("Intentando realizar solicitud OCSP, intento " + (i + 1));
          resp = this.getOCSPResponse(userCert, issuer);
        }
        String status = null;
        if (resp != null)
        {
          status = this.getStatus(resp);
        }

        // A missing response and an unreadable status end in the same exception.
        if (status == null)
        {
          throw new OCSPException("ERR_STATUS_OCSP_NULL:No se ha obtenido el Status OCSP");
        }
        if (!status.equals(GOOD))
        {
          throw new OCSPException("El Status OCSP devuelto es " + status);
        }
        log.info("status OCSP is GOOD for " + userCert.getSubjectX500Principal());
      }
      catch (OCSPException e)
      {
        // Rethrown as is, so the generic handler below does not wrap it.
        throw e;
      }
      catch (Exception e)
      {
        throw new OCSPException("No se ha podido conectar con los servidores OCSP. ha ocurrido un error", e);
      }
    }
    else
    {
      log.info("validateOCSP return by final cert = -1");
    }
  }

  @Override
  public List<CertStatus> validateOCSPCertificateChain(X509Certificate[] chain)
  {
    List<CertStatus> status = new ArrayList<>();

    if (chain.length == 0)
    {
      return status;
    }

    // The last array element is never checked; e.g. a chain of three gives two entries, and a
    // one-element chain gives an empty list.
    for (int i = 0; i < chain.length - 1; i++)
    {
      X509Certificate cur = chain[i];
      CertStatusImpl crtSts = null;
      try
      {
        X509Certificate issuer = CertUtils.getIssuerCertificate(chain, cur);
        if (issuer == null)
        {
          // No issuer in the chain means no request is sent and the status is recorded as Unknown.
          status.add(crtSts = new CertStatusImpl(cur, null, "Unknown"));
        }
        else
        {
          BasicOCSPResp ocspResponse = getOCSPResponse(cur, issuer);
          if (ocspResponse == null)
          {
            status.add(crtSts = new CertStatusImpl(cur, ocspResponse, null));
          }
          else
          {
            String statusOCSP = getStatus(ocspResponse);
            status.add(crtSts = new CertStatusImpl(cur, ocspResponse, statusOCSP));
          }
        }
      }
      catch (Exception e)
      {
        // If this certificate's entry was already added, it is replaced by the error entry, so
        // each certificate appears once.
        if (crtSts != null)
        {
          status.remove(status.size() - 1);
        }
        status.add(new CertStatusImpl(cur, e));
      }
    }
    return status;
  }

  @Override
  public OCSPValidationResult getValidationResult(BasicOCSPResp basicOCSPResp)
  {
    return new OCSPValidationResultImpl(basicOCSPResp);
  }

  @Override
  public OCSPValidationResult getValidationResult(BasicOCSPResponse basicOCSPResp)
  {
    return new OCSPValidationResultImpl(basicOCSPResp);
  }

  @Override
  public ANFOCSPClient ocspClient()
  {
    // Returns a new client on each call, not the field.
    return new ANFOCSPClientImpl();
  }

  @Override
  public List<CertStatus> verifyCertificateChain(X509Certificate[] chain)
  {
    ArrayList<CertStatus> status = new ArrayList<>(chain.length);
    // The last element is skipped here too; an exception outside verifyCertificate is only logged
    // and leaves no entry for that certificate.
    for (int i = 0; i < chain.length - 1; i++)
    {
      X509Certificate cur = chain[i];
      try
      {
        // A self-signed certificate is checked against its own public key.
        if (CertUtils.isSelfSigned(cur))
        {
          // CERTIFICADOS AUTOFIRMADOS
          verifyCertificate(cur, cur, status);
        }
        else
        {
          X509Certificate issuer = CertUtils.getIssuerCertificate(chain, cur);
          verifyCertificate(cur, issuer, status);
        }

      }
      catch (Exception e)
      {
        log.error(e);
      }
    }

    return status;
  }

  private void verifyCertificate(X509Certificate cert, X509Certificate issuer, ArrayList<CertStatus> status)
  {
    try
    {
      // A missing issuer becomes a CertificateException, so it is recorded like any failed
      // verification.
      if (issuer == null)
      {
        throw new CertificateException("ERR_ISSUER_NOT_FOUND_FOR_CERT:" + cert.getSerialNumber());
      }
      // verify throws on a bad signature, so the success entry is added only when it returns.
      cert.verify(issuer.getPublicKey());
      status.add(new CertStatusImpl(cert, true));
    }
    catch (InvalidKeyException | CertificateException
        | NoSuchAlgorithmException
        | NoSuchProviderException
        | SignatureException e)
    {
      log.error(e);
      status.add(new CertStatusImpl(cert, e));
    }
  }

  @Override
  public Map<String, RevocationSerialInfo> getSerialNumbersRevocationStatus(List<String> serials)
  {
    // Goes through the shared client field.
    return ocspClient.getSerialNumbersRevocationStatus(serials);
  }

}
