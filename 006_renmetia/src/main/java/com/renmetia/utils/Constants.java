package com.renmetia.utils;

/**
 * Clase contenedora de constantes
 * 
 */
public class Constants {

	/**
	 * Static but not final, so code inside this class could reassign it.
	 */
	private static String deviceUUIDKey = "DEVICE_UUID";

	/**
	 * @return the deviceUUIDKey
	 */
	public static String getDeviceUUIDKey() {
		return deviceUUIDKey;
	}

}
