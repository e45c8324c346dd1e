/*
 * Response carrying five independent strings: mail, phoneNumber, idioma, nombreCompleto and alias.
 * Every field starts null and changes only through its own setter; no value is checked or
 * normalised, so callers must handle null or empty strings themselves. The success flag and error
 * id come from ResponseImpl.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetPersonalInformacion;

public class ResponseGetPersonalInformacionImpl extends ResponseImpl implements ResponseGetPersonalInformacion {

	private String mail;
	private String phoneNumber;
	private String idioma;
	private String nombreCompleto;
	private String alias;

	public ResponseGetPersonalInformacionImpl() {
	}

	@Override
	public String getMail() {
		return mail;
	}

	@Override
	public void setMail(String mail) {
		this.mail = mail;
	}

	@Override
	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String getIdioma() {
		return idioma;
	}

	@Override
	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	@Override
	public String getNombreCompleto() {
		return nombreCompleto;
	}

	@Override
	public void setNombreCompleto(String nombreCompleto) {
		this.nombreCompleto = nombreCompleto;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}
}
