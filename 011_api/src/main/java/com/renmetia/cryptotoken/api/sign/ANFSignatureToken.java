/*
 * Declares access to a signing token addressed by alias, covering signature objects, keys,
 * providers, certificates and chains, raw signing and verification, and a Locker for each alias.
 * Most calls take an alias and a PIN. One signData overload instead takes a PKCS#11 library path,
 * a peer name and the PIN as a char array.
 */
package com.renmetia.cryptotoken.api.sign;

import com.renmetia.cryptotoken.api.io.Locker;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public interface ANFSignatureToken {

	Signature getSignatureInstance(String alias, String pin);

	byte[] signData(String alias, String pin, byte[] data, String digestAlgorithmName);
	
	byte[] signData(String pkcs11LibraryPath, String peerName, byte[] data, String digestAlgorithmName, char[] pin);

	boolean verifyData(String cntAlias, String pin, byte[] clearData, byte[] signature, String digestAlgorithmName);

	PrivateKey getPrivateKey(String cntAlias, String pin);

	boolean isSignatureDevice(String alias);

	Provider getSignProvider(String cntAlias);

	Locker getLocker(String alias);

	X509Certificate[] getSignCertificateChain(String alias, String certDN);

	X509Certificate getSignCertificate(String alias, String certDN);

	Enumeration<String> getSignAlias(String alias);

	String typeName();
}
