package com.renmetia.ws.ar.xml.attributes;

import com.renmetia.ra.xml.ApplicationForm.Applicant.Attributes.Attribute;

import java.util.List;

/**
 * Perfil de atributos del certificado.
 * <p> Se encarga de construir el conjunto de atributos del certificado.</p>
 */
public interface AttributesProfile{

	/**
	 * Construye los atributos desde la definición.
	 * @return Una lista de atributos
	 */
	public List<Attribute> build();

	/**
	 * Obtiene el país del suscriptor del certificado.
	 * @return Pais
	 */
	public String getCountry();

}
