package com.renmetia.cryptotoken.tkmanager.token.utils;

import java.io.File;
import java.security.KeyStore;

/**
 * Almacen PlugAndSign (CriticalAcces) en una unidad USB: el archivo que lo guarda y su KeyStore.
 * Lo implementa {@link com.renmetia.cryptotoken.tkmanager.TKManagerCritAcces}.
 */
public interface CriticalAccesStore {

	File getStorePath();

	KeyStore getKeyStore();

	default KeyStore getKeystore() {
		return getKeyStore();
	}
}
