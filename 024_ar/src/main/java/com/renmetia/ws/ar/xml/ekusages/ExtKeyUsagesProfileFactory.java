package com.renmetia.ws.ar.xml.ekusages;

import com.renmetia.ws.ar.xml.ekusages.impl.StandardExtendedKeyUsagesProfile;
import com.renmetia.ws.ar.xml.types.CertificateType;

/**
 * Interfaz de la factoría de propósitos extendidos de las claves.
 */
public interface ExtKeyUsagesProfileFactory {

	/**
	 * Crea el perfil de propósitos.
	 * @param type Tipo de certificado
	 */
	public static ExtKeyUsagesProfile getExtKeyUsages(CertificateType type) {
		// Every certificate type gets the standard profile, as a new instance on each call.
		return new StandardExtendedKeyUsagesProfile(type);
	}
}
