package com.renmetia.ra.xml.old;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Clase Java para anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "applicant"
})
@XmlRootElement(name = "ApplicationForm")
public class OldPetitionApplicationForm {

    // The root element is named ApplicationForm, not after this class, so renaming the class
    // leaves the XML unchanged. With FIELD access, JAXB reads and writes the fields directly and
    // does not call the getters and setters. required=true marks the element as mandatory in a
    // generated schema, but JAXB does not enforce it on marshalling: a null applicant is simply
    // omitted.
    @XmlElement(name = "Applicant", required = true)
    protected Applicant applicant;
    // qualified, catcertn4 and exportable are the only attributes on the root. They are Byte
    // wrappers, so a missing attribute unmarshals to null rather than 0, and a null value is left
    // out of the XML. Values must fit a byte, from -128 to 127.
    @XmlAttribute(name = "qualified")
    protected Byte qualified;
    @XmlAttribute(name = "catcertn4")
    protected Byte catcertn4;
    @XmlAttribute(name = "exportable")
    protected Byte exportable;

    /**
     * Obtiene el valor de la propiedad applicant.
     * 
     * @return
     *     possible object is
     *     {@link OldPetitionApplicationForm.Applicant }
     *     
     */
    public Applicant getApplicant() {
        return applicant;
    }

    /**
     * Define el valor de la propiedad applicant.
     * 
     * @param value
     *     allowed object is
     *     {@link OldPetitionApplicationForm.Applicant }
     *     
     */
    public void setApplicant(Applicant value) {
        this.applicant = value;
    }

    /**
     * Obtiene el valor de la propiedad qualified.
     * 
     * @return
     *     possible object is
     *     {@link Byte }
     *     
     */
    public Byte getQualified() {
        // May return null when the attribute was absent. Unboxing it to byte would then throw
        // NullPointerException.
        return qualified;
    }

    /**
     * Define el valor de la propiedad qualified.
     * 
     * @param value
     *     allowed object is
     *     {@link Byte }
     *     
     */
    public void setQualified(Byte value) {
        this.qualified = value;
    }

    /**
     * Obtiene el valor de la propiedad catcertn4.
     * 
     * @return
     *     possible object is
     *     {@link Byte }
     *     
     */
    public Byte getCatcertn4() {
        return catcertn4;
    }

    /**
     * Define el valor de la propiedad catcertn4.
     * 
     * @param value
     *     allowed object is
     *     {@link Byte }
     *     
     */
    public void setCatcertn4(Byte value) {
        this.catcertn4 = value;
    }

    /**
     * Obtiene el valor de la propiedad exportable.
     * 
     * @return
     *     possible object is
     *     {@link Byte }
     *     
     */
    public Byte getExportable() {
        return exportable;
    }

    /**
     * Define el valor de la propiedad exportable.
     * 
     * @param value
     *     allowed object is
     *     {@link Byte }
     *     
     */
    public void setExportable(Byte value) {
        this.exportable = value;
    }


    /**
     * <p>Clase Java para anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "attributes",
        "extensions"
    })
    public static class Applicant {

        // propOrder fixes the output order: Attributes, then Extensions. Every bound field must be
        // listed there by its field name; renaming it in one place but not the other makes JAXB
        // reject the class when the context is built. The type is anonymous (name ""), so it is
        // valid only at this position.
        @XmlElement(name = "Attributes", required = true)
        protected Attributes attributes;
        @XmlElement(name = "Extensions", required = true)
        protected Extensions extensions;

        /**
         * Obtiene el valor de la propiedad attributes.
         * 
         * @return
         *     possible object is
         *     {@link OldPetitionApplicationForm.Applicant.Attributes }
         *     
         */
        public Attributes getAttributes() {
            return attributes;
        }

        /**
         * Define el valor de la propiedad attributes.
         * 
         * @param value
         *     allowed object is
         *     {@link OldPetitionApplicationForm.Applicant.Attributes }
         *     
         */
        public void setAttributes(Attributes value) {
            this.attributes = value;
        }

        /**
         * Obtiene el valor de la propiedad extensions.
         * 
         * @return
         *     possible object is
         *     {@link OldPetitionApplicationForm.Applicant.Extensions }
         *     
         */
        public Extensions getExtensions() {
            return extensions;
        }

        /**
         * Define el valor de la propiedad extensions.
         * 
         * @param value
         *     allowed object is
         *     {@link OldPetitionApplicationForm.Applicant.Extensions }
         *     
         */
        public void setExtensions(Extensions value) {
            this.extensions = value;
        }


        /**
         * <p>Clase Java para anonymous complex type.
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "attribute",
            "documentation"
        })
        public static class Attributes {

            // There is no required flag and the field is a list, so zero or more Attribute
            // elements may appear, kept in list order. Within Attributes, all Attribute elements
            // come first and the single Documentation comes after them, as propOrder lists.
            @XmlElement(name = "Attribute")
            protected List<OldPetitionApplicationForm.Applicant.Attributes.Attribute> attribute;
            // Documentation is required, yet a null value still marshals as no element at all. Its
            // Document list may itself be empty.
            @XmlElement(name = "Documentation", required = true)
            protected OldPetitionApplicationForm.Applicant.Attributes.Documentation documentation;

            /**
             * Gets the value of the attribute property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the attribute property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getAttribute().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link OldPetitionApplicationForm.Applicant.Attributes.Attribute }
             * 
             * 
             */
            public List<OldPetitionApplicationForm.Applicant.Attributes.Attribute> getAttribute() {
                // Created on first access, so this never returns null, and even a read leaves an
                // empty list behind. An empty list and a null field marshal the same way, with no
                // Attribute elements.
                if (attribute == null) {
                    attribute = new ArrayList<OldPetitionApplicationForm.Applicant.Attributes.Attribute>();
                }
                return this.attribute;
            }

            /**
             * Obtiene el valor de la propiedad documentation.
             * 
             * @return
             *     possible object is
             *     {@link OldPetitionApplicationForm.Applicant.Attributes.Documentation }
             *     
             */
            public Documentation getDocumentation() {
                return documentation;
            }

            /**
             * Define el valor de la propiedad documentation.
             * 
             * @param value
             *     allowed object is
             *     {@link OldPetitionApplicationForm.Applicant.Attributes.Documentation }
             *     
             */
            public void setDocumentation(Documentation value) {
                // Setting null drops the required Documentation element from the output, and JAXB
                // marshals the form without complaint.
                this.documentation = value;
            }


            /**
             * <p>Clase Java para anonymous complex type.
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "attributeType",
                "attributeValue",
                "inCertificate"
            })
            public static class Attribute {

                // All three values are plain strings. No format is checked here for the type, the
                // value or the inCertificate text.
                @XmlElement(name = "AttributeType", required = true)
                protected String attributeType;
                @XmlElement(name = "AttributeValue", required = true)
                protected String attributeValue;
                // No name is given, so the element takes the field name, inCertificate, in lower
                // camel case unlike its siblings. Renaming the field renames the element in the
                // XML.
                @XmlElement(required = true)
                protected String inCertificate;

                /**
                 * Obtiene el valor de la propiedad attributeType.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getAttributeType() {
                    return attributeType;
                }

                /**
                 * Define el valor de la propiedad attributeType.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setAttributeType(String value) {
                    this.attributeType = value;
                }

                /**
                 * Obtiene el valor de la propiedad attributeValue.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getAttributeValue() {
                    return attributeValue;
                }

                /**
                 * Define el valor de la propiedad attributeValue.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setAttributeValue(String value) {
                    this.attributeValue = value;
                }

                /**
                 * Obtiene el valor de la propiedad inCertificate.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getInCertificate() {
                    return inCertificate;
                }

                /**
                 * Define el valor de la propiedad inCertificate.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setInCertificate(String value) {
                    this.inCertificate = value;
                }

            }


            /**
             * <p>Clase Java para anonymous complex type.
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "document"
            })
            public static class Documentation {

                // Zero or more Document entries, written in list order.
                @XmlElement(name = "Document")
                protected List<OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document> document;

                /**
                 * Gets the value of the document property.
                 * 
                 * <p>
                 * This accessor method returns a reference to the live list,
                 * not a snapshot. Therefore any modification you make to the
                 * returned list will be present inside the JAXB object.
                 * This is why there is not a <CODE>set</CODE> method for the document property.
                 * 
                 * <p>
                 * For example, to add a new item, do as follows:
                 * <pre>
                 *    getDocument().add(newItem);
                 * </pre>
                 * 
                 * 
                 * <p>
                 * Objects of the following type(s) are allowed in the list
                 * {@link OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document }
                 * 
                 * 
                 */
                public List<OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document> getDocument() {
                    // Created lazily like getAttribute: never null, and the first call allocates
                    // the list.
                    if (document == null) {
                        document = new ArrayList<OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document>();
                    }
                    return this.document;
                }


                /**
                 * <p>Clase Java para anonymous complex type.
                 * 
                 */
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "description",
                    "entidad",
                    "documentoRef",
                    "references"
                })
                public static class Document {

                    // Output order follows propOrder (Description, Entidad, DocumentoRef, then
                    // References), no matter in which order the setters were called.
                    @XmlElement(name = "Description", required = true)
                    protected String description;
                    @XmlElement(name = "Entidad", required = true)
                    protected String entidad;
                    @XmlElement(name = "DocumentoRef", required = true)
                    protected String documentoRef;
                    // References carries a single ExtensionOID string, not a list.
                    @XmlElement(name = "References", required = true)
                    protected OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document.References references;

                    /**
                     * Obtiene el valor de la propiedad description.
                     * 
                     * @return
                     *     possible object is
                     *     {@link String }
                     *     
                     */
                    public String getDescription() {
                        return description;
                    }

                    /**
                     * Define el valor de la propiedad description.
                     * 
                     * @param value
                     *     allowed object is
                     *     {@link String }
                     *     
                     */
                    public void setDescription(String value) {
                        this.description = value;
                    }

                    /**
                     * Obtiene el valor de la propiedad entidad.
                     * 
                     * @return
                     *     possible object is
                     *     {@link String }
                     *     
                     */
                    public String getEntidad() {
                        return entidad;
                    }

                    /**
                     * Define el valor de la propiedad entidad.
                     * 
                     * @param value
                     *     allowed object is
                     *     {@link String }
                     *     
                     */
                    public void setEntidad(String value) {
                        this.entidad = value;
                    }

                    /**
                     * Obtiene el valor de la propiedad documentoRef.
                     * 
                     * @return
                     *     possible object is
                     *     {@link String }
                     *     
                     */
                    public String getDocumentoRef() {
                        return documentoRef;
                    }

                    /**
                     * Define el valor de la propiedad documentoRef.
                     * 
                     * @param value
                     *     allowed object is
                     *     {@link String }
                     *     
                     */
                    public void setDocumentoRef(String value) {
                        this.documentoRef = value;
                    }

                    /**
                     * Obtiene el valor de la propiedad references.
                     * 
                     * @return
                     *     possible object is
                     *     {@link OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document.References }
                     *     
                     */
                    public References getReferences() {
                        return references;
                    }

                    /**
                     * Define el valor de la propiedad references.
                     * 
                     * @param value
                     *     allowed object is
                     *     {@link OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document.References }
                     *     
                     */
                    public void setReferences(References value) {
                        // Replaces any earlier References. A null argument removes the element
                        // from the output.
                        this.references = value;
                    }


                    /**
                     * <p>Clase Java para anonymous complex type.
                     * 
                     */
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "extensionOID"
                    })
                    public static class References {

                        // Same element name as ExtensionOID under Extension, but a separate type.
                        // Nothing here checks that the value matches an OID present under
                        // Extensions.
                        @XmlElement(name = "ExtensionOID", required = true)
                        protected String extensionOID;

                        /**
                         * Obtiene el valor de la propiedad extensionOID.
                         * 
                         * @return
                         *     possible object is
                         *     {@link String }
                         *     
                         */
                        public String getExtensionOID() {
                            return extensionOID;
                        }

                        /**
                         * Define el valor de la propiedad extensionOID.
                         * 
                         * @param value
                         *     allowed object is
                         *     {@link String }
                         *     
                         */
                        public void setExtensionOID(String value) {
                            this.extensionOID = value;
                        }

                    }

                }

            }

        }


        /**
         * <p>Clase Java para anonymous complex type.
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "extension"
        })
        public static class Extensions {

            // Extensions is required in Applicant, but this list may be empty. An Extensions
            // object with no entries marshals as an empty Extensions element.
            @XmlElement(name = "Extension")
            protected List<OldPetitionApplicationForm.Applicant.Extensions.Extension> extension;

            /**
             * Gets the value of the extension property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the extension property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getExtension().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link OldPetitionApplicationForm.Applicant.Extensions.Extension }
             * 
             * 
             */
            public List<OldPetitionApplicationForm.Applicant.Extensions.Extension> getExtension() {
                // Never returns null. The first call creates the list that every later call
                // returns, and changes to that list go straight into the form.
                if (extension == null) {
                    extension = new ArrayList<OldPetitionApplicationForm.Applicant.Extensions.Extension>();
                }
                return this.extension;
            }


            /**
             * <p>Clase Java para anonymous complex type.
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "extensionOID",
                "extensionValue",
                "critical"
            })
            public static class Extension {

                // OID, value and criticality are all carried as text. This class does not check
                // the value's encoding.
                @XmlElement(name = "ExtensionOID", required = true)
                protected String extensionOID;
                @XmlElement(name = "ExtensionValue", required = true)
                protected String extensionValue;
                // Critical is a String, not a boolean, so any text is accepted on unmarshal and
                // callers must interpret it themselves.
                @XmlElement(name = "Critical", required = true)
                protected String critical;

                /**
                 * Obtiene el valor de la propiedad extensionOID.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getExtensionOID() {
                    return extensionOID;
                }

                /**
                 * Define el valor de la propiedad extensionOID.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setExtensionOID(String value) {
                    this.extensionOID = value;
                }

                /**
                 * Obtiene el valor de la propiedad extensionValue.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getExtensionValue() {
                    return extensionValue;
                }

                /**
                 * Define el valor de la propiedad extensionValue.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setExtensionValue(String value) {
                    this.extensionValue = value;
                }

                /**
                 * Obtiene el valor de la propiedad critical.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getCritical() {
                    return critical;
                }

                /**
                 * Define el valor de la propiedad critical.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setCritical(String value) {
                    this.critical = value;
                }

            }

        }

    }

}
