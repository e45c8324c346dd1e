/*
 * Builds a JAXB ApplicationForm with every one of its Byte flag attributes explicitly set to 0. An
 * ObjectFactory creates the form and its nested Applicant parts as field initializers, when the
 * factory object is constructed. buildNewApplicationForm then writes the flags and returns that
 * same form. Because the form is held in a field, each factory instance yields one form object:
 * repeated calls return the same instance and reset its flags.
 */
package com.renmetia.ra.xml;

public class ApplicationFormFactory {
	/**
	 * Must stay declared first, because the field initializers below read it by simple name, and
	 * Java rejects such a read before the declaration.
	 */
	protected ObjectFactory factoria = new ObjectFactory();
	/**
	 * Created once per factory instance and reused by every call to buildNewApplicationForm.
	 */
	protected ApplicationForm appForm = factoria.createApplicationForm();
	protected ApplicationForm.Applicant applicant = factoria.createApplicationFormApplicant();
	
	protected ApplicationForm.Applicant.Policyinfos policyinfos = factoria.createApplicationFormApplicantPolicyinfos();
	protected ApplicationForm.Applicant.Keyusagesnode keyusagesnode = factoria.createApplicationFormApplicantKeyusagesnode();
	protected ApplicationForm.Applicant.ExtendedKeyUsagesnode extendedkeyusagesnode = factoria.createApplicationFormApplicantExtendedKeyUsagesnode();
	protected ApplicationForm.Applicant.Key key = factoria.createApplicationFormApplicantKey();
	protected ApplicationForm.Applicant.QcStatements qcStatements = factoria.createApplicationFormApplicantQcStatements();
	protected ApplicationForm.Applicant.QcStatements.QcLimitValue qcLimitValue = factoria.createApplicationFormApplicantQcStatementsQcLimitValue();
	protected ApplicationForm.Applicant.Extensions extensions = factoria.createApplicationFormApplicantExtensions();
	protected ApplicationForm.Applicant.Attributes attributes = factoria.createApplicationFormApplicantAttributes();
	protected ApplicationForm.Applicant.SubjectDirectoryAtributes subjectDirectoryAtributes = factoria.createApplicationFormApplicantSubjectDirectoryAtributes();
	protected ApplicationForm.Applicant.SubjectAlternateNames subjectAlternateNames = factoria.createApplicationFormApplicantSubjectAlternateNames();

	/**
	 * Sets the 46 flags in place on appForm rather than on a fresh object, so a caller still
	 * holding an earlier result sees its values overwritten as well.
	 */
	public ApplicationForm buildNewApplicationForm() {
		// Byte.valueOf parses the text "0" into the byte 0. Writing an explicit 0 keeps the
		// attribute in the marshalled XML, since JAXB omits attributes whose value is null.
		appForm.setQualified(Byte.valueOf("0"));
		appForm.setExportable(Byte.valueOf("0"));
		appForm.setCatcertn4(Byte.valueOf("0"));
		appForm.setPfisfirma(Byte.valueOf("0"));
		appForm.setPfiscifrado(Byte.valueOf("0"));
		appForm.setPfisaut(Byte.valueOf("0"));
		appForm.setPjuridicafirma(Byte.valueOf("0"));
		appForm.setPjuridicaaut(Byte.valueOf("0"));
		appForm.setEntaut(Byte.valueOf("0"));
		appForm.setEntfirma(Byte.valueOf("0"));
		appForm.setEntcifrado(Byte.valueOf("0"));
		appForm.setColaut(Byte.valueOf("0"));
		appForm.setColfirma(Byte.valueOf("0"));
		appForm.setColcifrado(Byte.valueOf("0"));
		appForm.setAplication(Byte.valueOf("0"));
		appForm.setFirmacodigo(Byte.valueOf("0"));
		appForm.setCifrado(Byte.valueOf("0"));
		appForm.setOrgano(Byte.valueOf("0"));
		appForm.setSellomedio(Byte.valueOf("0"));
		appForm.setSelloalto(Byte.valueOf("0"));
		appForm.setSslev(Byte.valueOf("0"));
		appForm.setAr(Byte.valueOf("0"));
		appForm.setRde(Byte.valueOf("0"));
		appForm.setOperador(Byte.valueOf("0"));
		appForm.setPublicofirmaalto(Byte.valueOf("0"));
		appForm.setPublicofirmamedio(Byte.valueOf("0"));
		appForm.setPublicoautalto(Byte.valueOf("0"));
		appForm.setPublicoautmedio(Byte.valueOf("0"));
		appForm.setPublicocifradoalto(Byte.valueOf("0"));
		appForm.setPublicocifradomedio(Byte.valueOf("0"));
		appForm.setSsl(Byte.valueOf("0"));
		appForm.setSedemedio(Byte.valueOf("0"));
		appForm.setSedealto(Byte.valueOf("0"));
		appForm.setSedemedioev(Byte.valueOf("0"));
		appForm.setSedealtoev(Byte.valueOf("0"));
		appForm.setReplegalpjfirma(Byte.valueOf("0"));
		appForm.setReplegalpjcifrado(Byte.valueOf("0"));
		appForm.setReplegalpjaut(Byte.valueOf("0"));
		appForm.setReplegalentsinpjfirma(Byte.valueOf("0"));
		appForm.setReplegalentsinpjcifrado(Byte.valueOf("0"));
		appForm.setReplegalentsinpjaut(Byte.valueOf("0"));
		appForm.setSelloelecaappnivalto(Byte.valueOf("0"));
		appForm.setSelloelecaappnivmedio(Byte.valueOf("0"));
		appForm.setReplegaladminfirma(Byte.valueOf("0"));
		appForm.setReplegaladmincifrado(Byte.valueOf("0"));
		appForm.setReplegaladminaut(Byte.valueOf("0"));


		// Returns the shared field instance, not a copy.
		return appForm;
	}
}
