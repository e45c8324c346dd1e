/*
 * Lists aliases by delegating to the KeyStoreType held in typeController, such as
 * PlugAndSignStore.
 */
package com.renmetia.cryptotoken.store.impl;

import com.renmetia.cryptotoken.store.types.KeyStoreType;

import java.util.List;

public class KeyStoreImpl {

	private KeyStoreType typeController;

	public List<String> listAliases() {
		return typeController.listAliases();
	}

}
