/*
 * Describes one timestamp seen during validation: the Bouncy Castle token or CMS timestamped data,
 * the TSA certificate and its chain with statuses, collected errors, and flags for the checks run
 * on it, including whether the TSA certificate was in force at signing time.
 */
package com.renmetia.cryptotoken.sign.validation;

import com.renmetia.cryptotoken.api.ocsp.CertStatus;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;

public interface TimeStampData {

  TimeStampToken getTst();

  List<Throwable> getErrors();

  X509Certificate[] getTsCertificates();

  boolean isTimeStampSignature();

  boolean isValidateTimeStamp();

  boolean isVerifyTimeStamp();

  List<CertStatus> getTimeStampCertificateChainStatus();

  CMSTimeStampedData getTimeStampedData();

  boolean isVigentOnSignTime();

  X509Certificate getTsaCert();

  Date getRevocationTime();

  /**
   * Validar la cadena del certificado TSA, si aplicase,
   */
  boolean validateTSACert();

}
