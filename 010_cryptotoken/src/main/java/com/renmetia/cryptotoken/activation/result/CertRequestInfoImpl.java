package com.renmetia.cryptotoken.activation.result;

import com.renmetia.cryptotoken.activation.CertRequestInfo;

import java.net.URL;

/**
 * Mutable record behind CertRequestInfo with a URL, a localizador, a response string and a
 * subject. The single constructor takes all four values, and each setter later replaces one of
 * them without checks. The URL is kept by reference, so getUrl returns the same instance that was
 * passed in.
 */
public class CertRequestInfoImpl implements CertRequestInfo {

	private URL url;
	private String localizador;
	private String response;
	private String subject;

	/**
	 * The only constructor, so every instance starts from four explicit values, any of which may
	 * be null.
	 */
	public CertRequestInfoImpl(URL url, String localizador, String response, String subject) {
		this.url = url;
		this.localizador = localizador;
		this.response = response;
		this.subject = subject;
	}

	@Override
	public URL getUrl() {
		return url;
	}

	@Override
	public void setUrl(URL url) {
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
