/*
 * Identifies one store by letraUnidad, serial and ManagerType, and gives the ANFCryptoToken
 * serving it.
 */
package com.renmetia.cryptotoken.device;

import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.tkmanager.ManagerType;

public interface StoreInfo {

	public char getLetraUnidad();

	public String getSerial();

	public ManagerType getType();

	public ANFCryptoToken getToken();

}
