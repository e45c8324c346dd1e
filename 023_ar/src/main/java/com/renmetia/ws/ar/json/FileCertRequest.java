/*
 * Adds an array of FileAttachment to the base certificate request. The long constructor passes the
 * other arguments to BasicCertRequest and keeps the varargs array as given.
 */
package com.renmetia.ws.ar.json;

import com.renmetia.ws.ar.enums.CertificateModality;
import com.renmetia.ws.ar.xml.types.CertificateType;

public class FileCertRequest extends BasicCertRequest {

	private FileAttachment[] files;
	
	public FileCertRequest() {
		
	}
	
	public FileCertRequest(String user, String password, String pin, 
			String alias, 
			String pais, 
			String ambiente, 
			CertificateType tipoCert, 
			CertificateModality modalidad, 
			Boolean operadorARcentralized, 
			String phone, 
			String mail, 
			String companyId,
			String orgDepartment, 
			String codeDIR3, 
			String identNumber, 
			boolean test,
			FileAttachment... files) {
		super(user, password, pin, alias, pais, ambiente, tipoCert, modalidad, operadorARcentralized, phone, mail, 
				companyId, orgDepartment, codeDIR3, identNumber, test);
		this.files = files;
	}

	public FileAttachment[] getFiles() {
		return files;
	}

	public void setFiles(FileAttachment[] files) {
		this.files = files;
	}
	
	/**
	 * Runs the base wipe, then blanks each attachment's content and name before dropping the
	 * array. Attachment objects shared with another request, as after the DataCertRequest copy
	 * constructor, are blanked there too. Every element must be non-null.
	 */
	@Override
	public void clean() {
		super.clean();
		if (files != null) {
			for (FileAttachment file : files) {
				file.setContent(null);
				file.setNombre(null);
			}
		}
		files = null;
	}
	
}
