/*
 * Minimal token manager contract with a single query, isHSM.
 */
package com.renmetia.cryptotoken.api.tkmanager;

public interface TokenManager {

	public boolean isHSM();


}
