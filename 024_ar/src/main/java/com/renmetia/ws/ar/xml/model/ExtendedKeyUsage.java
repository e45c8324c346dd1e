package com.renmetia.ws.ar.xml.model;

import java.util.List;

/**
 * Propósitos extendidos de las claves para un tipo de certificado (nodo ExtendedKeyUsages del xml).
 */
public class ExtendedKeyUsage {

	private final String typeCert;
	private final List<String> usages;

	public ExtendedKeyUsage(String typeCert, List<String> usages) {
		this.typeCert = typeCert;
		this.usages = usages;
	}

	public String getTypeCert() {
		return typeCert;
	}

	public List<String> getUsages() {
		return usages;
	}
}
