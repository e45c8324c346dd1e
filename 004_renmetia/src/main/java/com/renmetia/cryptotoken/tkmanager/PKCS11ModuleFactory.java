/*
 * Maps each PKCS11Type to a relative native PKCS#11 library path and builds a P11Manager over that
 * path. When useCache is false, every call creates a new manager. When it is true, one manager per
 * path is kept in the TreeMap and reused.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.utils.OSUtils;

import java.util.Map;
import java.util.TreeMap;

public class PKCS11ModuleFactory {

	private PKCS11ModuleFactory() {
		// Private constructor to hide the implicit one
	}
	
	private static boolean useCache = false;

	private static Map<String, P11Manager> cache = new TreeMap<>();

	/**
	 * Two types pick their file by operating system. One chooses between a .dll and a .so through
	 * OSUtils.isWindows, and the other checks the OS name prefix.
	 */
	public static String getModule(PKCS11Type type) {
		switch (type) {
		case ANFP11:
			return "PKCS11Libs/anfp11/anfpkcs11.dll";
		case Bit4id:
			return "PKCS11Libs/bit4id/bit4xpki.dll";
		case DNI:
			return "PKCS11Libs/DNI/DNIe_P11_x64.dll";
		case SafeNet:
			return "PKCS11Libs/SafeNet/eTPKCS11.dll";
		case ST:
			return (OSUtils.isWindows()) ? "PKCS11Libs/ST/stPKCS11.dll" : "PKCS11Libs/ST/stpkcs11.so";
		case VAULT_HSM:
			return "PKCS11Libs/PKCS11v0303_32b/VaultIC_PKCS11.dll";
		case IDEMIA:
			String osName = OSUtils.getOsName();
			if (osName.startsWith("Windows")) {
				return "PKCS11Libs/IDEMIA/WINDOWS/idplug-pkcs11.dll";
			} else if (osName.startsWith("Linux")) {
				return "PKCS11Libs/IDEMIA/LINUX/libidplug-pkcs11.so";
			} else if (osName.startsWith("Mac")) {
				return "PKCS11Libs/IDEMIA/MAC/libidplug-pkcs11.dylib";
			}
		default:
			break;
		}
		return null;
	}

	public static P11Manager getP11(PKCS11Type type) {
		String module = getModule(type);

		if (!useCache) {
			return new P11Manager(module);
		}

		// The lambda builds at most one manager per module path; later calls with the same path
		// return the stored one.
		return cache.computeIfAbsent(module, m -> new P11Manager(module));
	}

}
