/*
 * Declares a store that can list its entry aliases as strings.
 */
package com.renmetia.cryptotoken.store;

import java.util.List;

public interface KeyStore {

	public List<String> listAliases();
	
}
