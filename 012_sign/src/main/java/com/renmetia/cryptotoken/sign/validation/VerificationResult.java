/*
 * Gathers everything a verification produced: one entry per signature, standalone timestamps, the
 * DSS Reports object and a language code. Lombok generates the accessors, constructors and a
 * builder.
 */
package com.renmetia.cryptotoken.sign.validation;

import eu.europa.esig.dss.validation.reports.Reports;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class VerificationResult {

  /**
   * The field is public and static, so one flag is shared by every instance and every caller.
   */
  public static boolean doOCSPValidation = false;

  @Builder.Default
  protected List<SignatureResult> signatureResults = new ArrayList<>();

  private Reports reportGenerator;

  @Builder.Default
  private List<TimeStampData> timestamps = new ArrayList<>();

  private String lang;

  public void addSignatureResult(SignatureResult signatureResult) {
    this.signatureResults.add(signatureResult);
  }

  public void addTimestamp(TimeStampData data) {
    this.timestamps.add(data);
  }

}
