/*
 * Marker subtype of StoreInfo that adds no methods of its own.
 */
package com.renmetia.cryptotoken.device;

public interface LinkedStoreInfo extends StoreInfo {

}
