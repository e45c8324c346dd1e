/*
 * Serializable holder for a document type: an Integer id plus a name and a description, each read
 * and written through getter/setter pairs whose method names differ from the field names.
 */
package com.renmetia.gestion.client.files.model;

import java.io.Serializable;

public class DocumentType implements Serializable {

	private static final long serialVersionUID = 1L;
	private Integer id;
	private String name;	
	private String description;
	

	public DocumentType() {
		super();
	}

	/**
	 * Leaves the id null until setIdtipoDocumento is called.
	 */
	public DocumentType(String nombre, String descripcion) {		
		this.name = nombre;
		this.description = descripcion;
	}

	public Integer getIdtipoDocumento() {
		return id;
	}

	public void setIdtipoDocumento(Integer idtipoDocumento) {
		this.id = idtipoDocumento;
	}

	public String getNombre() {
		return name;
	}

	public void setNombre(String nombre) {
		this.name = nombre;
	}

	public String getDescripcion() {
		return description;
	}

	public void setDescripcion(String descripcion) {
		this.description = descripcion;
	}

}
