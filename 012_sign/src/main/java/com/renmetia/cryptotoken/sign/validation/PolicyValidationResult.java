/*
 * Read-only view of one signature policy check: its validity, identity, description, URL and error
 * text.
 */
package com.renmetia.cryptotoken.sign.validation;

public interface PolicyValidationResult {

  boolean isValid();

  String getUrl();

  String getDescription();

  String getId();

  String getError();
}
