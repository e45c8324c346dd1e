/*
 * Request body holding certificate serial numbers: the no-argument constructor leaves the list
 * null, and the other stores the given list unchanged.
 */
package com.renmetia.cryptotoken.ocsp.impl;

import com.renmetia.oauth.json.BasicRequest;

import java.util.List;

public class RevocationSerialsRequest extends BasicRequest
{

  private List<String> serialNumbers;

  public RevocationSerialsRequest(List<String> serialNumbers)
  {
    this.serialNumbers = serialNumbers;
  }
  
  public RevocationSerialsRequest()
  {
  }

  public List<String> getSerialNumbers()
  {
    return serialNumbers;
  }

}
