/*
 * Implements KeyStoreType by handing alias listing to a KeyStoreHandler. The list and any
 * exception therefore come from that handler's wrapped java.security.KeyStore.
 */
package com.renmetia.cryptotoken.store.types.impl;

import com.renmetia.cryptotoken.store.functions.impl.KeyStoreHandler;
import com.renmetia.cryptotoken.store.types.KeyStoreType;

import java.util.List;

public class PlugAndSignStore implements KeyStoreType {
	
	private KeyStoreHandler keyStoreHandler;
	
	@Override
	public List<String> listAliases() {
		return keyStoreHandler.listAliases();
	}

}
