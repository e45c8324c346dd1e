/*
 * Declares the alias listing that every key store variant must supply.
 */
package com.renmetia.cryptotoken.store.types;

import java.util.List;

public interface KeyStoreType {
	
	public List<String> listAliases();
}
