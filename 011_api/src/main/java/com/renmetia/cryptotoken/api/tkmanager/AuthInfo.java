/*
 * Read-only accessors for PIN and PUK counters, their maximums, a PIN string and a serial.
 */
package com.renmetia.cryptotoken.api.tkmanager;

public interface AuthInfo {
	
	public int getPinCounter() ;
	
	public String getPinEnc() ;
	
	public int getPukCounter();

	public int getMaxPIN();
	
	public int getMaxPUK();
	
	public String getSerial();
}
