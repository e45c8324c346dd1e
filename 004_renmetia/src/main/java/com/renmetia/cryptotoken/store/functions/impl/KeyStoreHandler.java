/*
 * Wraps a java.security.KeyStore to store private keys with their certificate chains and to list
 * aliases. Each checked KeyStoreException is rethrown as an unchecked exception that carries an
 * error code key.
 */
package com.renmetia.cryptotoken.store.functions.impl;

import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

public class KeyStoreHandler {
	
	private KeyStore store;
	
	public void importCertificate(String alias, Key privateKey, char[] password, X509Certificate[] chain) {
		try {
			store.setKeyEntry(alias, privateKey, password, chain);
		} catch (KeyStoreException e) {
			throw new ANFKeyStoreException("ERR_IMPORT_CERT_CHAIN", e);
		}
	}
	
	public List<String> listAliases() {
		try {
			// Collections.list copies the alias enumeration into a new ArrayList in enumeration
			// order.
			return Collections.list(store.aliases());
		} catch (KeyStoreException e) {
			throw new ANFKeyStoreException("ERR_LIST_ALIASES", e);
		}
	}
}
