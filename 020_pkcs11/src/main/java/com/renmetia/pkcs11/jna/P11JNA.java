package com.renmetia.pkcs11.jna;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carga los módulos PKCS#11 con JNA, uno por ruta.
 */
public class P11JNA {

	private static final Map<String, PKCS11Impl> modules = new ConcurrentHashMap<>();

	public static PKCS11Impl getPKCS11Impl(String modulePath) {
		return modules.computeIfAbsent(modulePath, PKCS11Impl::new);
	}
}
