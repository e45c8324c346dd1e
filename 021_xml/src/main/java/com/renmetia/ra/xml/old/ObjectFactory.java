package com.renmetia.ra.xml.old;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.renmetia.ra.xml.old package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.renmetia.ra.xml.old
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link OldPetitionApplicationForm }
     * 
     */
    public OldPetitionApplicationForm createApplicationForm() {
        // Same method name as in the com.renmetia.ra.xml factory, but it returns
        // OldPetitionApplicationForm. Code that uses both factories must qualify the package to
        // get the intended type.
        return new OldPetitionApplicationForm();
    }

    /**
     * Create an instance of {@link OldPetitionApplicationForm.Applicant }
     * 
     */
    public OldPetitionApplicationForm.Applicant createApplicationFormApplicant() {
        // The old form has only Attributes and Extensions under Applicant, so this factory has no
        // builders for key usages, policies or QC statements.
        return new OldPetitionApplicationForm.Applicant();
    }

    /**
     * Create an instance of {@link OldPetitionApplicationForm.Applicant.Extensions }
     * 
     */
    public OldPetitionApplicationForm.Applicant.Extensions createApplicationFormApplicantExtensions() {
        return new OldPetitionApplicationForm.Applicant.Extensions();
    }

    /**
     * Create an instance of {@link OldPetitionApplicationForm.Applicant.Attributes }
     * 
     */
    public OldPetitionApplicationForm.Applicant.Attributes createApplicationFormApplicantAttributes() {
        return new OldPetitionApplicationForm.Applicant.Attributes();
    }

    /**
     * Create an instance of {@link OldPetitionApplicationForm.Applicant.Attributes.Documentation }
     * 
     */
    public OldPetitionApplicationForm.Applicant.Attributes.Documentation createApplicationFormApplicantAttributesDocumentation() {
        return new OldPetitionApplicationForm.Applicant.Attributes.Documentation();
    }

    /**
     * Create an instance of {@link OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document }
     * 
     */
    public OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document createApplicationFormApplicantAttributesDocumentationDocument() {
        // Each call returns a fresh Document whose References starts null. Create one with the
        // method below and set it, or the References element is left out on marshalling.
        return new OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document();
    }

    /**
     * Create an instance of {@link OldPetitionApplicationForm.Applicant.Extensions.Extension }
     * 
     */
    public OldPetitionApplicationForm.Applicant.Extensions.Extension createApplicationFormApplicantExtensionsExtension() {
        return new OldPetitionApplicationForm.Applicant.Extensions.Extension();
    }

    /**
     * Create an instance of {@link OldPetitionApplicationForm.Applicant.Attributes.Attribute }
     * 
     */
    public OldPetitionApplicationForm.Applicant.Attributes.Attribute createApplicationFormApplicantAttributesAttribute() {
        // A new Attribute has all three strings null. They are marked required in the binding, but
        // nothing here fills them in.
        return new OldPetitionApplicationForm.Applicant.Attributes.Attribute();
    }

    /**
     * Create an instance of {@link OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document.References }
     * 
     */
    public OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document.References createApplicationFormApplicantAttributesDocumentationDocumentReferences() {
        return new OldPetitionApplicationForm.Applicant.Attributes.Documentation.Document.References();
    }

}
