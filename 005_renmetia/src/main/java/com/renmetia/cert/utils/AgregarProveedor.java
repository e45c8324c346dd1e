package com.renmetia.cert.utils;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AgregarProveedor {

	/**
	 * Registra el proveedor BouncyCastle ("BC") si aun no lo esta.
	 */
	public static synchronized void agregarBouncyCastleProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
