/*
 * One attached document for a certificate request: a name, its content as text and a numeric type,
 * readable from JSON under English keys and exposed through the DocumentFile interface.
 * typeToString turns the type code into a label.
 */
package com.renmetia.ws.ar.json;

import com.renmetia.ws.ar.xml.model.DocumentFile;
import com.fasterxml.jackson.annotation.JsonAlias;

public class FileAttachment implements DocumentFile {

	@JsonAlias(value = {"name"})
	private String nombre;
	
	@JsonAlias(value = {"content"})
	private String content;
	
	@JsonAlias(value = {"type"})
	private int type;

	public FileAttachment() {
		
	}
	
	public FileAttachment(String nombre, String content, int type) {
		this.nombre = nombre;
		this.content = content;
		this.type = type;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Codes 1 to 13 map to fixed labels, listed out of order with 6 before 5; for example, type 12
	 * gives "CSR". Any other code, including the default 0, returns the empty string.
	 */
	public String typeToString() {
		String strType = "";
		switch (type) {
			case 1:
				strType = "PODER";
				break;
			case 2:
				strType = "DNI";
				break;
			case 3:
				strType = "CONSTITUCION";
				break;
			case 4:
				strType = "FINGERPRINT";
				break;
			case 6:
				strType = "FOTO";
				break;
			case 5:
				strType = "OTRO";
				break;
			case 7:
				strType = "RUC";
				break;
			case 8:
				strType = "ESCRITURAS";
				break;
			case 9:
				strType = "LIBRO_ACTAS";
				break;
			case 10:
				strType = "ACTA_JUNTA";
				break;
			case 11:
				strType = "CIF";
				break;
			case 12:
				strType = "CSR";
				break;
			case 13:
				strType = "CONTRATO";
				break;
		}
		return strType;
	}
	
}
