/*
 * Declares a remote signer that logs in with a user and password, maps aliases to certificate
 * chains and signs data for an alias.
 */
package com.renmetia.cryptotoken.tkmanager;

import java.security.cert.X509Certificate;
import java.util.Map;

public interface RemoteHandler {

	boolean init(String user, String password);

	Map<String, X509Certificate[]> getAliases();

	byte[] signData(String alias, byte[] data, String algorithm, char[] extras);

}
