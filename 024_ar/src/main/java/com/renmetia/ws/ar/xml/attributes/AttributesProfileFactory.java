package com.renmetia.ws.ar.xml.attributes;

import com.renmetia.ws.ar.xml.attributes.impl.QSealAttributesProfile;
import com.renmetia.ws.ar.xml.attributes.impl.SignAttributesProfile;
import com.renmetia.ws.ar.xml.service.params.XmlBuildParams;
import com.renmetia.ws.ar.xml.types.CertificateType;

public interface AttributesProfileFactory {

    /**
     * Crea el perfil de atributos según el tipo de certificado (sello o firma).
     * @param params Parámetros de construcción del xml
     * @param certType Tipo de certificado
     * @return Un perfil de atributos configurado
     */
    public static AttributesProfile getAttributes(XmlBuildParams params, CertificateType certType) {
        // Seal types get the QSeal profile and every other type gets the signature profile. A null
        // certType throws NullPointerException.
        if (certType.isSeal())
            return new QSealAttributesProfile(params, certType);
        return new SignAttributesProfile(params, certType);
    }
}
