/*
 * Groups the StoreInfo entries found under one letraUnidad value.
 */
package com.renmetia.cryptotoken.device;

import java.util.List;

public interface DeviceInfo {

	public List<StoreInfo> getStores();

	public char getLetraUnidad();

}
