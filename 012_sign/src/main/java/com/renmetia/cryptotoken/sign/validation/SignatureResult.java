/*
 * Describes the outcome of validating a single signature: integrity, the signing certificate chain
 * with a status per certificate, timestamps, hash and signing algorithms with their OIDs and XML
 * identifiers, DSS indications, policy and commitment data, and the signed content. Most members
 * are getters. Three setters (OCSP result, whole-document coverage and integrity) let code outside
 * the result change those values. validateSignatureResult returns nothing, so its outcome can only
 * be observed through the other getters.
 */
package com.renmetia.cryptotoken.sign.validation;

import com.renmetia.cryptotoken.api.ocsp.CertStatus;
import com.renmetia.cryptotoken.api.ocsp.OCSPValidationResult;

import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.enumerations.SubIndication;
import eu.europa.esig.dss.model.signature.CommitmentTypeIndication;
import eu.europa.esig.dss.model.signature.SignaturePolicy;
import eu.europa.esig.dss.pades.validation.ByteRange;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignatureResult {

  String getId();

  boolean isIntegrity();

  X509Certificate[] getSigningCertificateChain();

  /**
   * Statuses belong to the chain from getSigningCertificateChain, but the interface does not tie
   * the list length to the array length.
   */
  List<CertStatus> getSigningCertificateChainStatus();

  boolean isCoversWholeDocument();

  /**
   * Failures come back as a list rather than being thrown, so one result can report several
   * problems at once.
   */
  List<Throwable> getErrors();

  List<TimeStampData> getTsData();

  void setOcspResult(OCSPValidationResult ocspResult);

  OCSPValidationResult getOcspResult();

  boolean isQualifiedIssuer();

  void setCoversWholeDocument(boolean b);

  void setIntegrity(boolean valid);

  String getSignAlgorithm();

  String getHashAlgorithm();

  String getHashAlgorithmOid();

  byte[] getContentHash();

  String getEncryptionAlgorithm();

  String getSignAlgorithmXmlId();

  String getEncryptionAlgorithmOid();

  String getHashAlgorithmXmlId();

  Date getSigningTime();

  String getFileName();

  String getSignatureLevel();

  String getScopeType();

  /**
   * The DSS sub-indication refines the main indication below.
   */
  SubIndication getValidationSubIndication();

  Indication getValidationIndication();

  PolicyValidationResult getPolicyValidation();

  Set<String> getWarnings();

  Set<String> getInfos();

  SignaturePolicy getPolicy();

  List<CommitmentTypeIndication> getCommitmentTypeIndications();

  /**
   * The PAdES byte range tells which bytes of a PDF the signature covers.
   */
  ByteRange getSignatureByteRange();

  String getScope();

  String getSignatureForm();

  InputStream getSignedContent();

  /**
   * Returns nothing; read the result's getters afterwards.
   */
  void validateSignatureResult();

  boolean isModified();

  int getModifications();

  SignaturePackaging getSignaturePackaging();

  X509Certificate getSignCert();

  Indication getLongTermValidationIndication();

  Map<String, String> getSemanticsMap();

  DefaultAdvancedSignature getSignature();

}
