package com.renmetia.ws.ar.xml.ekusages;

import com.renmetia.ws.ar.enums.ProfileType;
import com.renmetia.ws.ar.xml.model.ExtendedKeyUsage;

import java.util.List;

/**
 * Supplies extended key usages for a profile type and a list of usage names.
 */
public interface ExtKeyUsagesProfile {

	/**
	 * Devuelve los propósitos de las claves extendidos para el perfil.
	 * @param profileType Tipo de perfil
	 * @param usages Lista de usos
	 * @return Lista de propósitos extendidos para las claves
	 */
	public List<ExtendedKeyUsage> getExtKeyUsages(ProfileType profileType, List<String> usages);
	
}
