package com.renmetia.ra.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * With field access, JAXB reads and writes the fields directly and ignores the getters and
 * setters, so logic added to an accessor is skipped during marshalling and unmarshalling.
 * propOrder lists only applicant because XML attributes have no order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "applicant" })
@XmlRootElement(name = "ApplicationForm")
public class ApplicationForm {

	// required marks the element as mandatory in a schema generated from this class. At runtime
	// JAXB does not reject a null applicant unless a schema is set for validation, and a null one
	// is simply not written.
	@XmlElement(name = "Applicant", required = true)
	protected ApplicationForm.Applicant applicant;
	// A Byte wrapper rather than a byte: an attribute missing from the input stays null, and a
	// null attribute is left out when marshalling. Every flag below follows this rule. Each XML
	// name is fixed by its annotation, so renaming a field does not change the document format.
	@XmlAttribute(name = "qualified")
	protected Byte qualified;
	@XmlAttribute(name = "exportable")
	protected Byte exportable;
	@XmlAttribute(name = "catcertn4")
	protected Byte catcertn4;
	@XmlAttribute(name = "pfisfirma")
	protected Byte pfisfirma;
	@XmlAttribute(name = "pfiscifrado")
	protected Byte pfiscifrado;
	@XmlAttribute(name = "pfisaut")
	protected Byte pfisaut;
	@XmlAttribute(name = "pjuridicafirma")
	protected Byte pjuridicafirma;
	@XmlAttribute(name = "pjuridicacifrado")
	protected Byte pjuridicacifrado;
	@XmlAttribute(name = "pjuridicaaut")
	protected Byte pjuridicaaut;
	@XmlAttribute(name = "entaut")
	protected Byte entaut;
	@XmlAttribute(name = "entfirma")
	protected Byte entfirma;
	@XmlAttribute(name = "entcifrado")
	protected Byte entcifrado;
	@XmlAttribute(name = "colaut")
	protected Byte colaut;
	@XmlAttribute(name = "colfirma")
	protected Byte colfirma;
	@XmlAttribute(name = "colcifrado")
	protected Byte colcifrado;
	@XmlAttribute(name = "aplication")
	protected Byte aplication;
	@XmlAttribute(name = "firmacodigo")
	protected Byte firmacodigo;
	@XmlAttribute(name = "cifrado")
	protected Byte cifrado;
	@XmlAttribute(name = "organo")
	protected Byte organo;
	@XmlAttribute(name = "sellomedio")
	protected Byte sellomedio;
	@XmlAttribute(name = "selloalto")
	protected Byte selloalto;
	@XmlAttribute(name = "sslev")
	protected Byte sslev;
	@XmlAttribute(name = "ar")
	protected Byte ar;
	@XmlAttribute(name = "rde")
	protected Byte rde;
	@XmlAttribute(name = "operador")
	protected Byte operador;
	@XmlAttribute(name = "publicofirmaalto")
	protected Byte publicofirmaalto;
	@XmlAttribute(name = "publicofirmamedio")
	protected Byte publicofirmamedio;
	@XmlAttribute(name = "publicoautalto")
	protected Byte publicoautalto;
	@XmlAttribute(name = "publicoautmedio")
	protected Byte publicoautmedio;
	@XmlAttribute(name = "publicocifradoalto")
	protected Byte publicocifradoalto;
	@XmlAttribute(name = "publicocifradomedio")
	protected Byte publicocifradomedio;
	@XmlAttribute(name = "ssl")
	protected Byte ssl;
	@XmlAttribute(name = "sedemedio")
	protected Byte sedemedio;
	@XmlAttribute(name = "sedealto")
	protected Byte sedealto;
	@XmlAttribute(name = "sedemedioev")
	protected Byte sedemedioev;
	@XmlAttribute(name = "sedealtoev")
	protected Byte sedealtoev;
	@XmlAttribute(name = "replegalpjfirma")
	protected Byte replegalpjfirma;
	@XmlAttribute(name = "replegalpjcifrado")
	protected Byte replegalpjcifrado;
	@XmlAttribute(name = "replegalpjaut")
	protected Byte replegalpjaut;
	@XmlAttribute(name = "replegalentsinpjfirma")
	protected Byte replegalentsinpjfirma;
	@XmlAttribute(name = "replegalentsinpjcifrado")
	protected Byte replegalentsinpjcifrado;
	@XmlAttribute(name = "replegalentsinpjaut")
	protected Byte replegalentsinpjaut;
	@XmlAttribute(name = "selloelecaappnivalto")
	protected Byte selloelecaappnivalto;
	@XmlAttribute(name = "selloelecaappnivmedio")
	protected Byte selloelecaappnivmedio;
	@XmlAttribute(name = "replegaladminfirma")
	protected Byte replegaladminfirma;
	@XmlAttribute(name = "replegaladmincifrado")
	protected Byte replegaladmincifrado;
	@XmlAttribute(name = "replegaladminaut")
	protected Byte replegaladminaut;

	/**
	 * Gets the value of the applicant property.
	 * 
	 * @return possible object is {@link ApplicationForm.Applicant }
	 * 
	 */
	public ApplicationForm.Applicant getApplicant() {
		return applicant;
	}

	/**
	 * Sets the value of the applicant property.
	 * 
	 * @param value
	 *            allowed object is {@link ApplicationForm.Applicant }
	 * 
	 */
	public void setApplicant(ApplicationForm.Applicant value) {
		this.applicant = value;
	}

	/**
	 * Gets the value of the qualified property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getQualified() {
		return qualified;
	}

	/**
	 * Sets the value of the qualified property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setQualified(Byte value) {
		this.qualified = value;
	}

	/**
	 * Gets the value of the exportable property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getExportable() {
		return exportable;
	}

	/**
	 * Sets the value of the exportable property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setExportable(Byte value) {
		this.exportable = value;
	}

	/**
	 * Gets the value of the catcertn4 property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getCatcertn4() {
		return catcertn4;
	}

	/**
	 * Sets the value of the catcertn4 property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setCatcertn4(Byte value) {
		this.catcertn4 = value;
	}

	/**
	 * Gets the value of the pfisfirma property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPfisfirma() {
		return pfisfirma;
	}

	/**
	 * Sets the value of the pfisfirma property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPfisfirma(Byte value) {
		this.pfisfirma = value;
	}

	/**
	 * Gets the value of the pfiscifrado property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPfiscifrado() {
		return pfiscifrado;
	}

	/**
	 * Sets the value of the pfiscifrado property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPfiscifrado(Byte value) {
		this.pfiscifrado = value;
	}

	/**
	 * Gets the value of the pfisaut property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPfisaut() {
		return pfisaut;
	}

	/**
	 * Sets the value of the pfisaut property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPfisaut(Byte value) {
		this.pfisaut = value;
	}

	/**
	 * Gets the value of the pjuridicafirma property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPjuridicafirma() {
		return pjuridicafirma;
	}

	/**
	 * Sets the value of the pjuridicafirma property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPjuridicafirma(Byte value) {
		this.pjuridicafirma = value;
	}

	/**
	 * Gets the value of the pjuridicacifrado property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPjuridicacifrado() {
		return pjuridicacifrado;
	}

	/**
	 * Sets the value of the pjuridicacifrado property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPjuridicacifrado(Byte value) {
		this.pjuridicacifrado = value;
	}

	/**
	 * Gets the value of the pjuridicaaut property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPjuridicaaut() {
		return pjuridicaaut;
	}

	/**
	 * Sets the value of the pjuridicaaut property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPjuridicaaut(Byte value) {
		this.pjuridicaaut = value;
	}

	/**
	 * Gets the value of the entaut property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getEntaut() {
		return entaut;
	}

	/**
	 * Sets the value of the entaut property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setEntaut(Byte value) {
		this.entaut = value;
	}

	/**
	 * Gets the value of the entfirma property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getEntfirma() {
		return entfirma;
	}

	/**
	 * Sets the value of the entfirma property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setEntfirma(Byte value) {
		this.entfirma = value;
	}

	/**
	 * Gets the value of the entcifrado property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getEntcifrado() {
		return entcifrado;
	}

	/**
	 * Sets the value of the entcifrado property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setEntcifrado(Byte value) {
		this.entcifrado = value;
	}

	/**
	 * Gets the value of the colaut property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getColaut() {
		return colaut;
	}

	/**
	 * Sets the value of the colaut property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setColaut(Byte value) {
		this.colaut = value;
	}

	/**
	 * Gets the value of the colfirma property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getColfirma() {
		return colfirma;
	}

	/**
	 * Sets the value of the colfirma property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setColfirma(Byte value) {
		this.colfirma = value;
	}

	/**
	 * Gets the value of the colcifrado property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getColcifrado() {
		return colcifrado;
	}

	/**
	 * Sets the value of the colcifrado property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setColcifrado(Byte value) {
		this.colcifrado = value;
	}

	/**
	 * Gets the value of the aplication property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getAplication() {
		return aplication;
	}

	/**
	 * Sets the value of the aplication property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setAplication(Byte value) {
		this.aplication = value;
	}

	/**
	 * Gets the value of the firmacodigo property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getFirmacodigo() {
		return firmacodigo;
	}

	/**
	 * Sets the value of the firmacodigo property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setFirmacodigo(Byte value) {
		this.firmacodigo = value;
	}

	/**
	 * Gets the value of the cifrado property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getCifrado() {
		return cifrado;
	}

	/**
	 * Sets the value of the cifrado property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setCifrado(Byte value) {
		this.cifrado = value;
	}

	/**
	 * Gets the value of the organo property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getOrgano() {
		return organo;
	}

	/**
	 * Sets the value of the organo property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setOrgano(Byte value) {
		this.organo = value;
	}

	/**
	 * Gets the value of the sellomedio property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getSellomedio() {
		return sellomedio;
	}

	/**
	 * Sets the value of the sellomedio property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setSellomedio(Byte value) {
		this.sellomedio = value;
	}

	/**
	 * Gets the value of the selloalto property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getSelloalto() {
		return selloalto;
	}

	/**
	 * Sets the value of the selloalto property.
	 * 
	 * @param val
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setSelloalto(Byte val) {
		this.selloalto = val;
	}

	/**
	 * Gets the value of the sslev property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getSslev() {
		return sslev;
	}

	/**
	 * Sets the value of the sslev property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setSslev(Byte value) {
		this.sslev = value;
	}

	/**
	 * Gets the value of the ar property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getAr() {
		return ar;
	}

	/**
	 * Sets the value of the ar property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setAr(Byte value) {
		this.ar = value;
	}

	/**
	 * Gets the value of the rde property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getRde() {
		return rde;
	}

	/**
	 * Sets the value of the rde property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setRde(Byte value) {
		this.rde = value;
	}

	/**
	 * Gets the value of the operador property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getOperador() {
		return operador;
	}

	/**
	 * Sets the value of the operador property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setOperador(Byte value) {
		this.operador = value;
	}

	/**
	 * Gets the value of the publicofirmaalto property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPublicofirmaalto() {
		return publicofirmaalto;
	}

	/**
	 * Sets the value of the publicofirmaalto property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPublicofirmaalto(Byte value) {
		this.publicofirmaalto = value;
	}

	/**
	 * Gets the value of the publicofirmamedio property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPublicofirmamedio() {
		return publicofirmamedio;
	}

	/**
	 * Sets the value of the publicofirmamedio property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPublicofirmamedio(Byte value) {
		this.publicofirmamedio = value;
	}

	/**
	 * Gets the value of the publicoautalto property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPublicoautalto() {
		return publicoautalto;
	}

	/**
	 * Sets the value of the publicoautalto property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPublicoautalto(Byte value) {
		this.publicoautalto = value;
	}

	/**
	 * Gets the value of the publicoautmedio property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPublicoautmedio() {
		return publicoautmedio;
	}

	/**
	 * Sets the value of the publicoautmedio property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPublicoautmedio(Byte value) {
		this.publicoautmedio = value;
	}

	/**
	 * Gets the value of the publicocifradoalto property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPublicocifradoalto() {
		return publicocifradoalto;
	}

	/**
	 * Sets the value of the publicocifradoalto property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPublicocifradoalto(Byte value) {
		this.publicocifradoalto = value;
	}

	/**
	 * Gets the value of the publicocifradomedio property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getPublicocifradomedio() {
		return publicocifradomedio;
	}

	/**
	 * Sets the value of the publicocifradomedio property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setPublicocifradomedio(Byte value) {
		this.publicocifradomedio = value;
	}

	/**
	 * Gets the value of the ssl property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getSsl() {
		return ssl;
	}

	/**
	 * Sets the value of the ssl property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setSsl(Byte value) {
		this.ssl = value;
	}

	/**
	 * Gets the value of the sedemedio property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getSedemedio() {
		return sedemedio;
	}

	/**
	 * Sets the value of the sedemedio property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setSedemedio(Byte value) {
		this.sedemedio = value;
	}

	/**
	 * Gets the value of the sedealto property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getSedealto() {
		return sedealto;
	}

	/**
	 * Sets the value of the sedealto property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setSedealto(Byte value) {
		this.sedealto = value;
	}

	/**
	 * Gets the value of the sedemedioev property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getSedemedioev() {
		return sedemedioev;
	}

	/**
	 * Sets the value of the sedemedioev property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setSedemedioev(Byte value) {
		this.sedemedioev = value;
	}

	/**
	 * Gets the value of the sedealtoev property.
	 * 
	 * @return possible object is {@link Byte }
	 * 
	 */
	public Byte getSedealtoev() {
		return sedealtoev;
	}

	/**
	 * Sets the value of the sedealtoev property.
	 * 
	 * @param value
	 *            allowed object is {@link Byte }
	 * 
	 */
	public void setSedealtoev(Byte value) {
		this.sedealtoev = value;
	}

	// These accessors carry no Javadoc but behave like those above: the Byte may be null, meaning
	// the attribute is absent.
	public Byte getReplegalpjfirma() {
		return replegalpjfirma;
	}

	public void setReplegalpjfirma(Byte replegalpjfirma) {
		this.replegalpjfirma = replegalpjfirma;
	}

	public Byte getReplegalpjcifrado() {
		return replegalpjcifrado;
	}

	public void setReplegalpjcifrado(Byte replegalpjcifrado) {
		this.replegalpjcifrado = replegalpjcifrado;
	}

	public Byte getReplegalpjaut() {
		return replegalpjaut;
	}

	public void setReplegalpjaut(Byte replegalpjaut) {
		this.replegalpjaut = replegalpjaut;
	}

	public Byte getReplegalentsinpjfirma() {
		return replegalentsinpjfirma;
	}

	public void setReplegalentsinpjfirma(Byte replegalentsinpjfirma) {
		this.replegalentsinpjfirma = replegalentsinpjfirma;
	}

	public Byte getReplegalentsinpjcifrado() {
		return replegalentsinpjcifrado;
	}

	public void setReplegalentsinpjcifrado(Byte replegalentsinpjcifrado) {
		this.replegalentsinpjcifrado = replegalentsinpjcifrado;
	}

	public Byte getReplegalentsinpjaut() {
		return replegalentsinpjaut;
	}

	public void setReplegalentsinpjaut(Byte replegalentsinpjaut) {
		this.replegalentsinpjaut = replegalentsinpjaut;
	}

	public Byte getSelloelecaappnivalto() {
		return selloelecaappnivalto;
	}

	public void setSelloelecaappnivalto(Byte selloelecaappnivalto) {
		this.selloelecaappnivalto = selloelecaappnivalto;
	}

	public Byte getSelloelecaappnivmedio() {
		return selloelecaappnivmedio;
	}

	public void setSelloelecaappnivmedio(Byte selloelecaappnivmedio) {
		this.selloelecaappnivmedio = selloelecaappnivmedio;
	}

	public Byte getReplegaladminfirma() {
		return replegaladminfirma;
	}

	public void setReplegaladminfirma(Byte replegaladminfirma) {
		this.replegaladminfirma = replegaladminfirma;
	}

	public Byte getReplegaladmincifrado() {
		return replegaladmincifrado;
	}

	public void setReplegaladmincifrado(Byte replegaladmincifrado) {
		this.replegaladmincifrado = replegaladmincifrado;
	}

	public Byte getReplegaladminaut() {
		return replegaladminaut;
	}

	public void setReplegaladminaut(Byte replegaladminaut) {
		this.replegaladminaut = replegaladminaut;
	}

	// Child elements are written in propOrder sequence. Every mapped field of Applicant must
	// appear in the list under its Java field name, or JAXBContext creation fails.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "policyinfos", "keyusagesnode", "extendedKeyUsagesnode", "key", "qcStatements",
			"attributes", "subjectDirectoryAtributes", "extensions", "subjectAlternateNames" })
	public static class Applicant {

		// No name is given, so this element and key below use the lowercase field names. The other
		// children use the capitalised names set in their annotations.
		@XmlElement(required = true)
		protected ApplicationForm.Applicant.Policyinfos policyinfos;
		@XmlElement(required = true)
		protected ApplicationForm.Applicant.Keyusagesnode keyusagesnode;
		// ExtendedKeyUsagesnode here is the nested Applicant.ExtendedKeyUsagesnode declared
		// further down.
		@XmlElement(name = "ExtendedKeyUsagesnode", required = true)
		protected ExtendedKeyUsagesnode extendedKeyUsagesnode;
		@XmlElement(required = true)
		protected ApplicationForm.Applicant.Key key;
		@XmlElement(name = "QcStatements", required = true)
		protected ApplicationForm.Applicant.QcStatements qcStatements;
		@XmlElement(name = "Attributes", required = true)
		protected ApplicationForm.Applicant.Attributes attributes;
		// The element name is SubjectDirectoryAtributes, the same spelling as the field and class,
		// and documents must use that exact spelling.
		@XmlElement(name = "SubjectDirectoryAtributes", required = true)
		protected ApplicationForm.Applicant.SubjectDirectoryAtributes subjectDirectoryAtributes;
		@XmlElement(name = "Extensions", required = true)
		protected ApplicationForm.Applicant.Extensions extensions;
		@XmlElement(name = "SubjectAlternateNames", required = true)
		protected ApplicationForm.Applicant.SubjectAlternateNames subjectAlternateNames;

		/**
		 * Gets the value of the policyinfos property.
		 * 
		 * @return possible object is
		 *         {@link ApplicationForm.Applicant.Policyinfos }
		 * 
		 */
		public ApplicationForm.Applicant.Policyinfos getPolicyinfos() {
			return policyinfos;
		}

		/**
		 * Sets the value of the policyinfos property.
		 * 
		 * @param value
		 *            allowed object is
		 *            {@link ApplicationForm.Applicant.Policyinfos }
		 * 
		 */
		public void setPolicyinfos(ApplicationForm.Applicant.Policyinfos value) {
			this.policyinfos = value;
		}

		/**
		 * Gets the value of the keyusagesnode property.
		 * 
		 * @return possible object is
		 *         {@link ApplicationForm.Applicant.Keyusagesnode }
		 * 
		 */
		public ApplicationForm.Applicant.Keyusagesnode getKeyusagesnode() {
			return keyusagesnode;
		}

		/**
		 * Sets the value of the keyusagesnode property.
		 * 
		 * @param value
		 *            allowed object is
		 *            {@link ApplicationForm.Applicant.Keyusagesnode }
		 * 
		 */
		public void setKeyusagesnode(ApplicationForm.Applicant.Keyusagesnode value) {
			this.keyusagesnode = value;
		}

		/**
		 * Gets the value of the extendedKeyUsagesnode property.
		 * 
		 * @return possible object is {@link ExtendedKeyUsagesnode }
		 * 
		 */
		public ExtendedKeyUsagesnode getExtendedKeyUsagesnode() {
			return extendedKeyUsagesnode;
		}

		/**
		 * Sets the value of the extendedKeyUsagesnode property.
		 * 
		 * @param value
		 *            allowed object is {@link ExtendedKeyUsagesnode }
		 * 
		 */
		public void setExtendedKeyUsagesnode(ExtendedKeyUsagesnode value) {
			this.extendedKeyUsagesnode = value;
		}

		/**
		 * Gets the value of the key property.
		 * 
		 * @return possible object is {@link ApplicationForm.Applicant.Key }
		 * 
		 */
		public ApplicationForm.Applicant.Key getKey() {
			return key;
		}

		/**
		 * Sets the value of the key property.
		 * 
		 * @param value
		 *            allowed object is {@link ApplicationForm.Applicant.Key }
		 * 
		 */
		public void setKey(ApplicationForm.Applicant.Key value) {
			this.key = value;
		}

		/**
		 * Gets the value of the qcStatements property.
		 * 
		 * @return possible object is
		 *         {@link ApplicationForm.Applicant.QcStatements }
		 * 
		 */
		public ApplicationForm.Applicant.QcStatements getQcStatements() {
			return qcStatements;
		}

		/**
		 * Sets the value of the qcStatements property.
		 * 
		 * @param value
		 *            allowed object is
		 *            {@link ApplicationForm.Applicant.QcStatements }
		 * 
		 */
		public void setQcStatements(ApplicationForm.Applicant.QcStatements value) {
			this.qcStatements = value;
		}

		/**
		 * Gets the value of the attributes property.
		 * 
		 * @return possible object is {@link ApplicationForm.Applicant.Attributes }
		 * 
		 */
		public ApplicationForm.Applicant.Attributes getAttributes() {
			return attributes;
		}

		/**
		 * Sets the value of the attributes property.
		 * 
		 * @param value
		 *            allowed object is {@link ApplicationForm.Applicant.Attributes }
		 * 
		 */
		public void setAttributes(ApplicationForm.Applicant.Attributes value) {
			this.attributes = value;
		}

		/**
		 * Gets the value of the subjectDirectoryAtributes property.
		 * 
		 * @return possible object is
		 *         {@link ApplicationForm.Applicant.SubjectDirectoryAtributes }
		 * 
		 */
		public ApplicationForm.Applicant.SubjectDirectoryAtributes getSubjectDirectoryAtributes() {
			return subjectDirectoryAtributes;
		}

		/**
		 * Sets the value of the subjectDirectoryAtributes property.
		 * 
		 * @param value
		 *            allowed object is
		 *            {@link ApplicationForm.Applicant.SubjectDirectoryAtributes }
		 * 
		 */
		public void setSubjectDirectoryAtributes(ApplicationForm.Applicant.SubjectDirectoryAtributes value) {
			this.subjectDirectoryAtributes = value;
		}

		/**
		 * Gets the value of the extensions property.
		 * 
		 * @return possible object is {@link ApplicationForm.Applicant.Extensions }
		 * 
		 */
		public ApplicationForm.Applicant.Extensions getExtensions() {
			return extensions;
		}

		/**
		 * Sets the value of the extensions property.
		 * 
		 * @param value
		 *            allowed object is {@link ApplicationForm.Applicant.Extensions }
		 * 
		 */
		public void setExtensions(ApplicationForm.Applicant.Extensions value) {
			this.extensions = value;
		}

		/**
		 * Gets the value of the subjectAlternateNames property.
		 * 
		 * @return possible object is
		 *         {@link ApplicationForm.Applicant.SubjectAlternateNames }
		 * 
		 */
		public ApplicationForm.Applicant.SubjectAlternateNames getSubjectAlternateNames() {
			return subjectAlternateNames;
		}

		/**
		 * Sets the value of the subjectAlternateNames property.
		 * 
		 * @param value
		 *            allowed object is
		 *            {@link ApplicationForm.Applicant.SubjectAlternateNames }
		 * 
		 */
		public void setSubjectAlternateNames(ApplicationForm.Applicant.SubjectAlternateNames value) {
			this.subjectAlternateNames = value;
		}

		// Holds any number of Attribute elements followed by one Documentation element. The
		// attribute list has no setter, so callers change it through the list that getAttribute
		// returns.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "attribute", "documentation" })
		public static class Attributes {

			@XmlElement(name = "Attribute")
			protected List<Attributes.Attribute> attribute;
			@XmlElement(name = "Documentation", required = true)
			protected Attributes.Documentation documentation;


			// Created on first call, so this never returns null. The returned list is the one JAXB
			// marshals, so additions made through it are written out.
			public List<Attributes.Attribute> getAttribute() {
				if (attribute == null) {
					attribute = new ArrayList<Attributes.Attribute>();
				}
				return this.attribute;
			}


			public Attributes.Documentation getDocumentation() {
				return documentation;
			}

			public void setDocumentation(Attributes.Documentation value) {
				this.documentation = value;
			}


			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "attributeType", "attributeValue" })
			public static class Attribute {

				@XmlElement(name = "AttributeType", required = true)
				protected String attributeType;
				@XmlElement(name = "AttributeValue", required = true)
				protected String attributeValue;


				// JAXB needs this no-argument constructor to create instances while unmarshalling.
				// Declaring the two-argument constructor below removes the implicit one, so
				// without this one JAXBContext creation fails for this class.
				public Attribute() {
				}


				// Stores both strings as given, including null. A null value is left out when
				// marshalling.
				public Attribute(String attributeType, String attributeValue) {
					super();
					this.attributeType = attributeType;
					this.attributeValue = attributeValue;
				}


				public String getAttributeType() {
					return attributeType;
				}

				public void setAttributeType(String value) {
					this.attributeType = value;
				}

				public String getAttributeValue() {
					return attributeValue;
				}

				public void setAttributeValue(String value) {
					this.attributeValue = value;
				}

			}


			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "documents" })
			public static class Documentation {

				// Unlike most lists in this file, this one is not created lazily. getDocuments
				// returns null when the input had no Document element and nothing was set, so
				// callers must check before iterating or adding.
				@XmlElement(name = "Document", required = true)
				protected List<Documentation.Document> documents;


				public List<Documentation.Document> getDocuments() {
					return documents;
				}

				// Replaces the list with the caller's own instance, so later changes made through
				// either reference affect what is marshalled.
				public void setDocuments(List<Documentation.Document> value) {
					this.documents = value;
				}


				// Four required children, written in the order description, entidad, documentoRef,
				// references.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "description", "entidad", "documentoRef", "references" })
				public static class Document {

					@XmlElement(name = "Description", required = true)
					protected String description;
					@XmlElement(name = "Entidad", required = true)
					protected String entidad;
					@XmlElement(name = "DocumentoRef", required = true)
					protected String documentoRef;
					@XmlElement(name = "References", required = true)
					protected Documentation.Document.References references;


					// Kept for the same reason as in Attribute. Without it, the four-argument
					// constructor would leave the class with no no-argument constructor for JAXB
					// to unmarshal with.
					public Document() {
					}


					// Stores the given References object itself, so later changes to it show up in
					// this Document.
					public Document(String description, String entidad, String documentoRef,
							References references) {
						super();
						this.description = description;
						this.entidad = entidad;
						this.documentoRef = documentoRef;
						this.references = references;
					}


					public String getDescription() {
						return description;
					}

					public void setDescription(String value) {
						this.description = value;
					}

					public String getEntidad() {
						return entidad;
					}

					public void setEntidad(String value) {
						this.entidad = value;
					}

					public String getDocumentoRef() {
						return documentoRef;
					}

					public void setDocumentoRef(String value) {
						this.documentoRef = value;
					}

					public Documentation.Document.References getReferences() {
						return references;
					}

					public void setReferences(Documentation.Document.References value) {
						this.references = value;
					}


					// Wraps a single ExtensionOID string.
					@XmlAccessorType(XmlAccessType.FIELD)
					@XmlType(name = "", propOrder = { "extensionOID" })
					public static class References {

						// Starts as an empty string instead of null. A References built with the
						// default constructor therefore still marshals an ExtensionOID element,
						// and one read from input lacking that element keeps this initial value.
						@XmlElement(name = "ExtensionOID", required = true)
						protected String extensionOID = "";


						public String getExtensionOID() {
							return extensionOID;
						}


						public void setExtensionOID(String value) {
							this.extensionOID = value;
						}

					}

				}

			}

		}


		// Holds ExtendedKeyUsages entries in input order. The getter creates the list on first
		// call and never returns null.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "extendedKeyUsages" })
		public static class ExtendedKeyUsagesnode {

			@XmlElement(name = "ExtendedKeyUsages")
			protected List<ExtendedKeyUsages> extendedKeyUsages;

			public List<ExtendedKeyUsages> getExtendedKeyUsages() {
				if (extendedKeyUsages == null) {
					extendedKeyUsages = new ArrayList<ExtendedKeyUsages>();
				}
				return this.extendedKeyUsages;
			}


			// Pairs one ExtendedKeyUsageTypeCert string with zero or more ExtendedKeyUsage
			// strings, written in that order.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "extendedKeyUsageTypeCert", "extendedKeyUsage" })
			public static class ExtendedKeyUsages {

				@XmlElement(name = "ExtendedKeyUsageTypeCert", required = true)
				protected String extendedKeyUsageTypeCert;
				// Each string is one ExtendedKeyUsage element, repeated without a wrapper. An
				// empty list writes no such element.
				@XmlElement(name = "ExtendedKeyUsage")
				protected List<String> extendedKeyUsage;

				public String getExtendedKeyUsageTypeCert() {
					return extendedKeyUsageTypeCert;
				}

				public void setExtendedKeyUsageTypeCert(String value) {
					this.extendedKeyUsageTypeCert = value;
				}

				// Created on first call, so this never returns null.
				public List<String> getExtendedKeyUsage() {
					if (extendedKeyUsage == null) {
						extendedKeyUsage = new ArrayList<String>();
					}
					return this.extendedKeyUsage;
				}

			}

		}


		// Each SubjectAlternateName may carry any mix of its five optional strings. Nothing here
		// requires at least one to be set.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "subjectAlternateName" })
		public static class SubjectAlternateNames {

			// Not created lazily either: getSubjectAlternateName returns null until a list is
			// unmarshalled or set. The setter stores the caller's list itself, so later changes to
			// that list are seen when marshalling.
			@XmlElement(name = "SubjectAlternateName", required = true)
			protected List<SubjectAlternateName> subjectAlternateName;

			/**
			 * Gets the value of the subjectAlternateName property.
			 * 
			 * <p>
			 * Objects of the following type(s) are allowed in the list {@link ApplicationForm.Applicant.SubjectAlternateNames.SubjectAlternateName }
			 * 
			 * 
			 */
			public List<SubjectAlternateName> getSubjectAlternateName() {
				return subjectAlternateName;
			}

			public void setSubjectAlternateName(List<SubjectAlternateName> value) {
				this.subjectAlternateName = value;
			}


			// propOrder lists Java field names, not XML names, so the capitalised AlterNameOID and
			// AlterNameOIDValue must match the fields exactly. Renaming a field without updating
			// this list makes JAXBContext creation fail.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "rfc822Name", "directoryName", "dNSName", "AlterNameOID", "AlterNameOIDValue"})
			public static class SubjectAlternateName {

				@XmlElement(required = false)
				protected String rfc822Name;
				@XmlElement(required = false)
				protected String directoryName;
				@XmlElement(required = false)
				protected String dNSName;
				// No name is given on these elements, so their XML names come from the field
				// names. Renaming a field here changes the element name that documents must use.
				@XmlElement(required = false)
				protected String AlterNameOID;
				@XmlElement(required = false)
				protected String AlterNameOIDValue;

				public String getAlterNameOID() {
					return AlterNameOID;
				}

				public String getAlterNameOIDValue() {
					return AlterNameOIDValue;
				}

				public void setAlterNameOID(String alterNameOID) {
					// The parameter differs from the field only in the case of its first letter,
					// so this assignment targets the field without needing this.
					AlterNameOID = alterNameOID;
				}

				public void setAlterNameOIDValue(String alterNameOIDValue) {
					AlterNameOIDValue = alterNameOIDValue;
				}

				/**
				 * Gets the value of the rfc822Name property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getRfc822Name() {
					return rfc822Name;
				}

				/**
				 * Sets the value of the rfc822Name property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setRfc822Name(String value) {
					this.rfc822Name = value;
				}

				/**
				 * Gets the value of the directoryName property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getDirectoryName() {
					return directoryName;
				}

				/**
				 * Sets the value of the directoryName property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setDirectoryName(String value) {
					this.directoryName = value;
				}

				/**
				 * Gets the value of the dNSName property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getDNSName() {
					return dNSName;
				}

				/**
				 * Sets the value of the dNSName property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setDNSName(String value) {
					this.dNSName = value;
				}

			}

		}


		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "subjectDirectoryAtribute" })
		public static class SubjectDirectoryAtributes {

			// Each entry is one SubjectDirectoryAtribute element holding a DirectoryOID and
			// DirectoryValue pair, written in list order.
			@XmlElement(name = "SubjectDirectoryAtribute")
			protected List<SubjectDirectoryAtribute> subjectDirectoryAtribute;

			/**
			 * Gets the value of the subjectDirectoryAtribute property.
			 * 
			 * <p>
			 * This accessor method returns a reference to the live list, not a
			 * snapshot. Therefore any modification you make to the returned list
			 * will be present inside the JAXB object. This is why there is not a
			 * <CODE>set</CODE> method for the subjectDirectoryAtribute property.
			 * 
			 * <p>
			 * For example, to add a new item, do as follows:
			 * 
			 * <pre>
			 * getSubjectDirectoryAtribute().add(newItem);
			 * </pre>
			 * 
			 * 
			 * <p>
			 * Objects of the following type(s) are allowed in the list
			 * {@link ApplicationForm.Applicant.SubjectDirectoryAtributes.SubjectDirectoryAtribute }
			 * 
			 * 
			 */
			public List<SubjectDirectoryAtribute> getSubjectDirectoryAtribute() {
				if (subjectDirectoryAtribute == null) {
					subjectDirectoryAtribute = new ArrayList<SubjectDirectoryAtribute>();
				}
				return this.subjectDirectoryAtribute;
			}


			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "directoryOID", "directoryValue" })
			public static class SubjectDirectoryAtribute {

				@XmlElement(name = "DirectoryOID", required = true)
				protected String directoryOID;
				@XmlElement(name = "DirectoryValue", required = true)
				protected String directoryValue;

				/**
				 * Gets the value of the directoryOID property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getDirectoryOID() {
					return directoryOID;
				}

				/**
				 * Sets the value of the directoryOID property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setDirectoryOID(String value) {
					this.directoryOID = value;
				}

				/**
				 * Gets the value of the directoryValue property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getDirectoryValue() {
					return directoryValue;
				}

				/**
				 * Sets the value of the directoryValue property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setDirectoryValue(String value) {
					this.directoryValue = value;
				}

			}

		}


		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "extension" })
		public static class Extensions {

			// Each entry is one Extension element. The list keeps the input order and is written
			// back in that order.
			@XmlElement(name = "Extension")
			protected List<Extension> extension;

			/**
			 * Gets the value of the extension property.
			 * 
			 * <p>
			 * This accessor method returns a reference to the live list, not a
			 * snapshot. Therefore any modification you make to the returned list
			 * will be present inside the JAXB object. This is why there is not a
			 * <CODE>set</CODE> method for the extension property.
			 * 
			 * <p>
			 * For example, to add a new item, do as follows:
			 * 
			 * <pre>
			 * getExtension().add(newItem);
			 * </pre>
			 * 
			 * 
			 * <p>
			 * Objects of the following type(s) are allowed in the list
			 * {@link ApplicationForm.Applicant.Extensions.Extension }
			 * 
			 * 
			 */
			public List<Extension> getExtension() {
				if (extension == null) {
					extension = new ArrayList<Extension>();
				}
				return this.extension;
			}


			// Three required strings, written in the order oid, value, critical. None is parsed or
			// checked here.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "extensionOID", "extensionValue", "critical" })
			public static class Extension {

				@XmlElement(name = "ExtensionOID", required = true)
				protected String extensionOID;
				@XmlElement(name = "ExtensionValue", required = true)
				protected String extensionValue;
				// Held as text rather than boolean, so whatever the Critical element contains is
				// kept verbatim. Nothing here parses or checks it.
				@XmlElement(name = "Critical", required = true)
				protected String critical;

				/**
				 * Gets the value of the extensionOID property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getExtensionOID() {
					return extensionOID;
				}

				/**
				 * Sets the value of the extensionOID property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setExtensionOID(String value) {
					this.extensionOID = value;
				}

				/**
				 * Gets the value of the extensionValue property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getExtensionValue() {
					return extensionValue;
				}

				/**
				 * Sets the value of the extensionValue property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setExtensionValue(String value) {
					this.extensionValue = value;
				}

				/**
				 * Gets the value of the critical property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getCritical() {
					return critical;
				}

				/**
				 * Sets the value of the critical property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setCritical(String value) {
					this.critical = value;
				}

			}

		}


		// Pairs a key length with an algorithm name. Neither value is checked against the other.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "keyLength", "algorithm" })
		public static class Key {

			// A primitive short, so an absent KeyLength element leaves 0, and a key never given a
			// length still marshals a KeyLength of 0 rather than omitting it. Range is -32768 to
			// 32767: 4096 fits, 65536 does not.
			@XmlElement(name = "KeyLength")
			protected short keyLength;
			// Required in a generated schema, but a null algorithm is simply not written.
			@XmlElement(name = "Algorithm", required = true)
			protected String algorithm;

			/**
			 * Gets the value of the keyLength property.
			 * 
			 */
			public short getKeyLength() {
				return keyLength;
			}

			/**
			 * Sets the value of the keyLength property.
			 * 
			 */
			public void setKeyLength(short value) {
				this.keyLength = value;
			}

			/**
			 * Gets the value of the algorithm property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getAlgorithm() {
				return algorithm;
			}

			/**
			 * Sets the value of the algorithm property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setAlgorithm(String value) {
				this.algorithm = value;
			}

		}


		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "keyusages" })
		public static class Keyusagesnode {

			// There is no @XmlElement, so each entry is written as an element named after the
			// lowercase field, unlike the capitalised names set elsewhere. The getter creates the
			// list on first call and never returns null.
			protected List<Keyusages> keyusages;

			public List<Keyusages> getKeyusages() {
				if (keyusages == null) {
					keyusages = new ArrayList<Keyusages>();
				}
				return this.keyusages;
			}


			// Pairs one Keyusagestypecert string with zero or more keyusage strings.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "keyusagestypecert", "keyusage" })
			public static class Keyusages {

				@XmlElement(name = "Keyusagestypecert", required = true)
				protected String keyusagestypecert;
				// Also unannotated: each String is its own keyusage element, in list order,
				// written after Keyusagestypecert as propOrder requires.
				protected List<String> keyusage;

				/**
				 * Gets the value of the keyusagestypecert property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getKeyusagestypecert() {
					return keyusagestypecert;
				}

				/**
				 * Sets the value of the keyusagestypecert property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setKeyusagestypecert(String value) {
					this.keyusagestypecert = value;
				}

				/**
				 * Gets the value of the keyusage property.
				 * 
				 * <p>
				 * This accessor method returns a reference to the live list, not a
				 * snapshot. Therefore any modification you make to the returned list
				 * will be present inside the JAXB object. This is why there is not a
				 * <CODE>set</CODE> method for the keyusage property.
				 * 
				 * <p>
				 * For example, to add a new item, do as follows:
				 * 
				 * <pre>
				 * getKeyusage().add(newItem);
				 * </pre>
				 * 
				 * 
				 * <p>
				 * Objects of the following type(s) are allowed in the list
				 * {@link String }
				 * 
				 * 
				 */
				public List<String> getKeyusage() {
					if (keyusage == null) {
						keyusage = new ArrayList<String>();
					}
					return this.keyusage;
				}

			}

		}


		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "policyInfo" })
		public static class Policyinfos {

			// Each entry is one PolicyInfo element, written in list order.
			@XmlElement(name = "PolicyInfo")
			protected List<PolicyInfo> policyInfo;

			/**
			 * Gets the value of the policyInfo property.
			 * 
			 * <p>
			 * This accessor method returns a reference to the live list, not a
			 * snapshot. Therefore any modification you make to the returned list
			 * will be present inside the JAXB object. This is why there is not a
			 * <CODE>set</CODE> method for the policyInfo property.
			 * 
			 * <p>
			 * For example, to add a new item, do as follows:
			 * 
			 * <pre>
			 * getPolicyInfo().add(newItem);
			 * </pre>
			 * 
			 * 
			 * <p>
			 * Objects of the following type(s) are allowed in the list
			 * {@link ApplicationForm.Applicant.Policyinfos.PolicyInfo }
			 * 
			 * 
			 */
			public List<PolicyInfo> getPolicyInfo() {
				if (policyInfo == null) {
					policyInfo = new ArrayList<PolicyInfo>();
				}
				return this.policyInfo;
			}


			// Four required string children, written in the order typecert, oid, url, usernotice.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "typecert", "oid", "url", "usernotice" })
			public static class PolicyInfo {

				// The element names come from the lowercase field names, so documents use
				// typecert, oid, url and usernotice. Values are plain strings, and nothing here
				// checks their format.
				@XmlElement(required = true)
				protected String typecert;
				@XmlElement(required = true)
				protected String oid;
				@XmlElement(required = true)
				protected String url;
				@XmlElement(required = true)
				protected String usernotice;

				/**
				 * Gets the value of the typecert property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getTypecert() {
					return typecert;
				}

				/**
				 * Sets the value of the typecert property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setTypecert(String value) {
					this.typecert = value;
				}

				/**
				 * Gets the value of the oid property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getOid() {
					return oid;
				}

				/**
				 * Sets the value of the oid property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setOid(String value) {
					this.oid = value;
				}

				/**
				 * Gets the value of the url property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getUrl() {
					return url;
				}

				/**
				 * Sets the value of the url property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setUrl(String value) {
					this.url = value;
				}

				/**
				 * Gets the value of the usernotice property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getUsernotice() {
					return usernotice;
				}

				/**
				 * Sets the value of the usernotice property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setUsernotice(String value) {
					this.usernotice = value;}

			}

			}

			// Declared inside Applicant, so its full name is
			// ApplicationForm.Applicant.QcStatements, the type of the qcStatements field.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "qcRetentionPeriod", "qcCompliance", "qcSSCD", "qcLimitValue",
					"qcPSD2" })
			public static class QcStatements {

				// A primitive byte, so it reads as 0 when absent from the input and is always
				// written on output even if never set. Only -128 to 127 can be held: 15 fits, 200
				// does not.
				@XmlElement(name = "QcRetentionPeriod")
				protected byte qcRetentionPeriod;
				@XmlElement(name = "QcCompliance", required = true)
				protected String qcCompliance;
				@XmlElement(name = "QcSSCD", required = true)
				protected String qcSSCD;
				@XmlElement(name = "QcLimitValue", required = true)
				protected QcStatements.QcLimitValue qcLimitValue;
				// Optional: a null value writes no QcPSD2 element, and getQcPSD2 returns null when
				// the input had none.
				@XmlElement(name = "QcPSD2")
				protected QcPSD2 qcPSD2;

				/**
				 * Gets the value of the qcPSD2 property.
				 * 
				 * @return possible object is
				 *         {@link ApplicationForm.Applicant.QcStatements.QcPSD2 }
				 * 
				 */
				public QcPSD2 getQcPSD2() {
					return qcPSD2;
				}

				/**
				 * Sets the value of the qcPSD2 property.
				 * 
				 * @param value
				 *            allowed object is
				 *            {@link ApplicationForm.Applicant.QcStatements.QcPSD2 }
				 * 
				 */
				public void setQcPSD2(QcPSD2 value) {
					this.qcPSD2 = value;
				}

				/**
				 * Gets the value of the qcRetentionPeriod property.
				 * 
				 */
				public byte getQcRetentionPeriod() {
					return qcRetentionPeriod;
				}

				/**
				 * Sets the value of the qcRetentionPeriod property.
				 * 
				 */
				public void setQcRetentionPeriod(byte value) {
					this.qcRetentionPeriod = value;
				}

				/**
				 * Gets the value of the qcCompliance property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getQcCompliance() {
					return qcCompliance;
				}

				/**
				 * Sets the value of the qcCompliance property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setQcCompliance(String value) {
					this.qcCompliance = value;
				}

				/**
				 * Gets the value of the qcSSCD property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getQcSSCD() {
					return qcSSCD;
				}

				/**
				 * Sets the value of the qcSSCD property.
				 * 
				 * @param value
				 *            allowed object is {@link String }
				 * 
				 */
				public void setQcSSCD(String value) {
					this.qcSSCD = value;
				}

				/**
				 * Gets the value of the qcLimitValue property.
				 * 
				 * @return possible object is
				 *         {@link ApplicationForm.Applicant.QcStatements.QcLimitValue }
				 * 
				 */
				public QcStatements.QcLimitValue getQcLimitValue() {
					return qcLimitValue;
				}

				/**
				 * Sets the value of the qcLimitValue property.
				 * 
				 * @param value
				 *            allowed object is
				 *            {@link ApplicationForm.Applicant.QcStatements.QcLimitValue }
				 * 
				 */
				public void setQcLimitValue(QcStatements.QcLimitValue value) {
					this.qcLimitValue = value;
				}


				// money is a required string, while qcBase and qcExp are bytes written after it in
				// propOrder.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "money", "qcBase", "qcExp" })
				public static class QcLimitValue {

					@XmlElement(required = true)
					protected String money;
					// Both are primitive bytes with no element name given, so they marshal as
					// qcBase and qcExp elements. They are always present, default to 0 and are
					// limited to -128 to 127.
					protected byte qcBase;
					protected byte qcExp;

					/**
					 * Gets the value of the money property.
					 * 
					 * @return possible object is {@link String }
					 * 
					 */
					public String getMoney() {
						return money;
					}

					/**
					 * Sets the value of the money property.
					 * 
					 * @param value
					 *            allowed object is {@link String }
					 * 
					 */
					public void setMoney(String value) {
						this.money = value;
					}

					/**
					 * Gets the value of the qcBase property.
					 * 
					 */
					public byte getQcBase() {
						return qcBase;
					}

					/**
					 * Sets the value of the qcBase property.
					 * 
					 */
					public void setQcBase(byte value) {
						this.qcBase = value;
					}

					/**
					 * Gets the value of the qcExp property.
					 * 
					 */
					public byte getQcExp() {
						return qcExp;
					}

					/**
					 * Sets the value of the qcExp property.
					 * 
					 */
					public void setQcExp(byte value) {
						this.qcExp = value;
					}

				}


				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "idNCA", "nameNCA", "authNumber", "countryCode", "roles" })
				public static class QcPSD2 {

					// No names are given, so each element takes its field name. All are optional,
					// and a null value is omitted on output.
					@XmlElement
					protected String idNCA;
					@XmlElement
					protected String nameNCA;
					@XmlElement
					protected String authNumber;
					@XmlElement
					protected String countryCode;
					// Each entry is written as its own roles element, with no wrapper. The getter
					// returns null when no roles element was read and none was set, because this
					// list is not created on first call.
					@XmlElement
					protected List<String> roles;

					/**
					 * Gets the value of the idNCA property.
					 * 
					 * @return possible object is {@link String }
					 * 
					 */
					public String getIdNCA() {
						return idNCA;
					}

					/**
					 * Sets the value of the idNCA property.
					 * 
					 * @param value
					 *            allowed object is {@link String }
					 * 
					 */
					public void setIdNCA(String value) {
						this.idNCA = value;
					}

					/**
					 * Gets the value of the nameNCA property.
					 * 
					 * @return possible object is {@link String }
					 * 
					 */
					public String getNameNCA() {
						return nameNCA;
					}

					/**
					 * Sets the value of the nameNCA property.
					 * 
					 * @param value
					 *            allowed object is {@link String }
					 * 
					 */
					public void setNameNCA(String value) {
						this.nameNCA = value;
					}

					/**
					 * Gets the value of the authNumber property.
					 * 
					 * @return possible object is {@link String }
					 * 
					 */
					public String getAuthNumber() {
						return authNumber;
					}

					/**
					 * Sets the value of the authNumber property.
					 * 
					 * @param value
					 *            allowed object is {@link String }
					 * 
					 */
					public void setAuthNumber(String value) {
						this.authNumber = value;
					}

					/**
					 * Gets the value of the countryCode property.
					 * 
					 * @return possible object is {@link String }
					 * 
					 */
					public String getCountryCode() {
						return countryCode;
					}

					/**
					 * Sets the value of the countryCode property.
					 * 
					 * @param value
					 *            allowed object is {@link String }
					 * 
					 */
					public void setCountryCode(String value) {
						this.countryCode = value;
					}

					/**
					 * Gets the value of the roles property.
					 * 
					 * <p>
					 * Objects of the following type(s) are allowed in the list
					 * {@link String }
					 * 
					 * 
					 */
					public List<String> getRoles() {
						return roles;
					}
					public void setRoles(List<String> roles) {
						this.roles = roles;
					}
				}
			}
		}
	}
