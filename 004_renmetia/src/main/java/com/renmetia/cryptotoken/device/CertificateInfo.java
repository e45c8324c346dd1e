/*
 * Describes one certificate found in a token store. It carries identifying strings and the parsed
 * certificate data, along with the USB, store name and ANFCryptoToken it came from, so callers can
 * act on that certificate later; as a Serializable type it can also be stored or sent.
 */
package com.renmetia.cryptotoken.device;

import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.utils.DatosPersonales;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public interface CertificateInfo extends Serializable{

	public ManagerType getDeviceType();
	public String getDeviceSerialNumber();
	public String getAlias();
	public String getCertSerialNumber();
	
	public DatosPersonales getSubject();
	public DatosPersonales getIssuer();
	public X509Certificate getCert();

	public USB getUSB();
	public String getStoreName();

	public ANFCryptoToken getToken();
	public X509Certificate[] getChain();

}
