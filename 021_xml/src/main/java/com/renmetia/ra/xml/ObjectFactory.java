package com.renmetia.ra.xml;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.renmetia.ra.xml package. 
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
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.renmetia.ra.xml
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ApplicationForm }
     * 
     */
    public ApplicationForm createApplicationForm() {
        // Returns a new, unconnected root on each call. Nothing is cached or shared, so two calls
        // give two independent forms whose fields start unset.
        return new ApplicationForm();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant }
     * 
     */
    public ApplicationForm.Applicant createApplicationFormApplicant() {
        // Applicant is a static nested class, so it can be built apart from any form. It reaches
        // the XML only after the caller attaches it to a form.
        return new ApplicationForm.Applicant();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.SubjectAlternateNames }
     * 
     */
    public ApplicationForm.Applicant.SubjectAlternateNames createApplicationFormApplicantSubjectAlternateNames() {
        // Method names trace the full nesting path. The old package's factory has methods of the
        // same names that return different types.
        return new ApplicationForm.Applicant.SubjectAlternateNames();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Extensions }
     * 
     */
    public ApplicationForm.Applicant.Extensions createApplicationFormApplicantExtensions() {
        return new ApplicationForm.Applicant.Extensions();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.SubjectDirectoryAtributes }
     * 
     */
    public ApplicationForm.Applicant.SubjectDirectoryAtributes createApplicationFormApplicantSubjectDirectoryAtributes() {
        return new ApplicationForm.Applicant.SubjectDirectoryAtributes();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Attributes }
     * 
     */
    public ApplicationForm.Applicant.Attributes createApplicationFormApplicantAttributes() {
        return new ApplicationForm.Applicant.Attributes();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Attributes.Documentation }
     * 
     */
    public ApplicationForm.Applicant.Attributes.Documentation createApplicationFormApplicantAttributesDocumentation() {
        // Documentation, Document and References are separate objects at successive depths. The
        // caller must link each one to its parent; creating them here attaches nothing.
        return new ApplicationForm.Applicant.Attributes.Documentation();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Attributes.Documentation.Document }
     * 
     */
    public ApplicationForm.Applicant.Attributes.Documentation.Document createApplicationFormApplicantAttributesDocumentationDocument() {
        return new ApplicationForm.Applicant.Attributes.Documentation.Document();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.QcStatements }
     * 
     */
    public ApplicationForm.Applicant.QcStatements createApplicationFormApplicantQcStatements() {
        // QcStatements and its QcLimitValue below are created independently. The limit value is
        // not placed inside the statements by this method.
        return new ApplicationForm.Applicant.QcStatements();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.ExtendedKeyUsagesnode }
     * 
     */
    public ApplicationForm.Applicant.ExtendedKeyUsagesnode createApplicationFormApplicantExtendedKeyUsagesnode() {
        return new ApplicationForm.Applicant.ExtendedKeyUsagesnode();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Keyusagesnode }
     * 
     */
    public ApplicationForm.Applicant.Keyusagesnode createApplicationFormApplicantKeyusagesnode() {
        return new ApplicationForm.Applicant.Keyusagesnode();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Policyinfos }
     * 
     */
    public ApplicationForm.Applicant.Policyinfos createApplicationFormApplicantPolicyinfos() {
        return new ApplicationForm.Applicant.Policyinfos();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Key }
     * 
     */
    public ApplicationForm.Applicant.Key createApplicationFormApplicantKey() {
        return new ApplicationForm.Applicant.Key();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.SubjectAlternateNames.SubjectAlternateName }
     * 
     */
    public ApplicationForm.Applicant.SubjectAlternateNames.SubjectAlternateName createApplicationFormApplicantSubjectAlternateNamesSubjectAlternateName() {
        // A single entry, not the SubjectAlternateNames container. Each entry must be added to its
        // container by the caller.
        return new ApplicationForm.Applicant.SubjectAlternateNames.SubjectAlternateName();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Extensions.Extension }
     * 
     */
    public ApplicationForm.Applicant.Extensions.Extension createApplicationFormApplicantExtensionsExtension() {
        return new ApplicationForm.Applicant.Extensions.Extension();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.SubjectDirectoryAtributes.SubjectDirectoryAtribute }
     * 
     */
    public ApplicationForm.Applicant.SubjectDirectoryAtributes.SubjectDirectoryAtribute createApplicationFormApplicantSubjectDirectoryAtributesSubjectDirectoryAtribute() {
        return new ApplicationForm.Applicant.SubjectDirectoryAtributes.SubjectDirectoryAtribute();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Attributes.Attribute }
     * 
     */
    public ApplicationForm.Applicant.Attributes.Attribute createApplicationFormApplicantAttributesAttribute() {
        return new ApplicationForm.Applicant.Attributes.Attribute();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Attributes.Documentation.Document.References }
     * 
     */
    public ApplicationForm.Applicant.Attributes.Documentation.Document.References createApplicationFormApplicantAttributesDocumentationDocumentReferences() {
        return new ApplicationForm.Applicant.Attributes.Documentation.Document.References();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.QcStatements.QcLimitValue }
     * 
     */
    public ApplicationForm.Applicant.QcStatements.QcLimitValue createApplicationFormApplicantQcStatementsQcLimitValue() {
        // A fresh limit value on every call, with no fields filled in. Sharing one instance
        // between forms would link their contents.
        return new ApplicationForm.Applicant.QcStatements.QcLimitValue();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.ExtendedKeyUsagesnode.ExtendedKeyUsages }
     * 
     */
    public ApplicationForm.Applicant.ExtendedKeyUsagesnode.ExtendedKeyUsages createApplicationFormApplicantExtendedKeyUsagesnodeExtendedKeyUsages() {
        // ExtendedKeyUsages is the inner element of ExtendedKeyUsagesnode. It is a different type
        // from the node returned earlier.
        return new ApplicationForm.Applicant.ExtendedKeyUsagesnode.ExtendedKeyUsages();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Keyusagesnode.Keyusages }
     * 
     */
    public ApplicationForm.Applicant.Keyusagesnode.Keyusages createApplicationFormApplicantKeyusagesnodeKeyusages() {
        // Keyusages is the inner element of Keyusagesnode, with the same node-and-inner split as
        // the extended key usages above.
        return new ApplicationForm.Applicant.Keyusagesnode.Keyusages();
    }

    /**
     * Create an instance of {@link ApplicationForm.Applicant.Policyinfos.PolicyInfo }
     * 
     */
    public ApplicationForm.Applicant.Policyinfos.PolicyInfo createApplicationFormApplicantPolicyinfosPolicyInfo() {
        // One PolicyInfo entry. Several can be built and added under a single Policyinfos.
        return new ApplicationForm.Applicant.Policyinfos.PolicyInfo();
    }

}
