/*
 * Plain implementation of ResponseSig that stores its four strings in fields and returns them
 * unchanged. They are set through the four-argument constructor or the setters.
 */
package anf.centralizados.core.json.response.obj.impl;

import anf.centralizados.core.json.response.obj.ResponseSig;

public class ResponseSigImpl implements ResponseSig {

	private String localizador;
	private String status;
	private String fechaCreacion;
	private String fechaActivacion;

	/**
	 * Leaves every field null until the setters run.
	 */
	public ResponseSigImpl() {
	}

	/**
	 * The argument order is localizador, status, fechaCreacion, fechaActivacion. All four are
	 * Strings, so swapping two of them compiles without warning.
	 */
	public ResponseSigImpl(String localizador, String status, String fechaCreacion, String fechaActivacion) {
		super();
		this.localizador = localizador;
		this.status = status;
		this.fechaCreacion = fechaCreacion;
		this.fechaActivacion = fechaActivacion;
	}

	public String getLocalizador() {
		return localizador;
	}

	public void setLocalizador(String localizador) {
		this.localizador = localizador;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFechaCreacion() {
		return fechaCreacion;
	}

	public void setFechaCreacion(String fechaCreacion) {
		this.fechaCreacion = fechaCreacion;
	}

	public String getFechaActivacion() {
		return fechaActivacion;
	}

	public void setFechaActivacion(String fechaActivacion) {
		this.fechaActivacion = fechaActivacion;
	}

}
