/*
 * Declares read-only access to a model string and a manufacturer ID string.
 */
package com.renmetia.cryptotoken.api.token;

public interface TokenInfo {

    public String getModel();

    public String getManufacturerID();
}
