/*
 * Holder of four strings, url, localizador, response and subject, each with a plain getter and
 * setter. It does not extend ResponseImpl, so it has no success flag or error id of its own. Each
 * field starts null, and values are stored unchanged without validation.
 */
package anf.centralizados.core.json.response.obj.impl;

import anf.centralizados.core.json.response.obj.CertRequestInfoObj;

public class CertRequestInfoObjImpl implements CertRequestInfoObj {

	private String url;
	private String localizador;
	private String response;
	private String subject;

	public CertRequestInfoObjImpl() {
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getLocalizador() {
		return localizador;
	}

	@Override
	public void setLocalizador(String localizador) {
		this.localizador = localizador;
	}

	@Override
	public String getResponse() {
		return response;
	}

	@Override
	public void setResponse(String response) {
		this.response = response;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public void setSubject(String subject) {
		this.subject = subject;
	}
}
