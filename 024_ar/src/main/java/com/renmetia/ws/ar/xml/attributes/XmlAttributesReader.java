/*
 * Looks up the applicant attributes of an ApplicationForm by their type OID.
 */
package com.renmetia.ws.ar.xml.attributes;

import com.renmetia.ra.xml.ApplicationForm;
import com.renmetia.ra.xml.ApplicationForm.Applicant.Attributes.Attribute;

import java.util.List;

/**
 * Lectura de atributos de un XML
 */
public class XmlAttributesReader {
    private List<Attribute> attributes;

    public XmlAttributesReader(ApplicationForm appForm) {
        // The form must already carry an applicant with attributes.
        attributes = appForm.getApplicant().getAttributes().getAttribute();
    }

    /**
     * Obtiene la lista de atributos del suscriptor.
     * @return attributes
     */
    public List<Attribute> obtenerAtributos(){
        return attributes;
    }

    /**
     * Returns the value of the first matching attribute, or an empty string when no attribute has
     * that type.
     */
    public String getAttributeValue(String oid) {
        return attributes.stream()
                .filter(a->a.getAttributeType().equals(oid))
                .findFirst()
                .map(Attribute::getAttributeValue)
                .orElse("");
    }

    /**
     * Same search as getAttributeValue, but returns the attribute itself, or null if none matches.
     */
    public Attribute getAttribute(String oid) {
        return attributes.stream()
                .filter(a->a.getAttributeType().equals(oid))
                .findFirst()
                .orElse(null);
    }
}
