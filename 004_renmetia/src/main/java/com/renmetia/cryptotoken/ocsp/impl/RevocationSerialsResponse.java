/*
 * Response body whose result is a list of RevocationSerialInfo; getResult returns null until
 * setResult has been called.
 */
package com.renmetia.cryptotoken.ocsp.impl;

import com.renmetia.cryptotoken.api.ocsp.model.RevocationSerialInfo;
import com.renmetia.oauth.json.BasicResponse;

import java.util.List;

public class RevocationSerialsResponse extends BasicResponse
{

  private List<RevocationSerialInfo> result;

  public List<RevocationSerialInfo> getResult()
  {
    return result;
  }

  public void setResult(List<RevocationSerialInfo> result)
  {
    this.result = result;
  }

}
