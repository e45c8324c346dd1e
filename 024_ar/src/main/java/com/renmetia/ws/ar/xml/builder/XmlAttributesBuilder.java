package com.renmetia.ws.ar.xml.builder;

import com.renmetia.ra.xml.ApplicationForm.Applicant;
import com.renmetia.ra.xml.ApplicationForm.Applicant.Attributes;
import com.renmetia.ra.xml.ApplicationForm.Applicant.Attributes.Attribute;
import com.renmetia.ra.xml.ObjectFactory;

import java.util.List;

/**
 * Constructor de atributos para el xml de solicitud.
 */
public class XmlAttributesBuilder {

    private ObjectFactory xmlFactory;

    private Applicant applicant;

    public XmlAttributesBuilder(ObjectFactory xmlFactory, Applicant applicant) {
        this.xmlFactory = xmlFactory;
        this.applicant = applicant;
    }

    /**
     * Establece los atributos del suscriptor en el xml de aplicación.
     * @param attributeList atributos
     */
    public void setAttributes(List<Attribute> attributeList) {

        // A fresh Attributes element is built on each call, so calling again replaces the
        // applicant's earlier attributes rather than adding to them.
        Attributes attributes = xmlFactory.createApplicationFormApplicantAttributes();

        // A null list throws NullPointerException before the applicant is touched.
        attributes.getAttribute().addAll(attributeList);

        applicant.setAttributes(attributes);
    }
}
