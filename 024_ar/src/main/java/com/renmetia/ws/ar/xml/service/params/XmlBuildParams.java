package com.renmetia.ws.ar.xml.service.params;

import com.renmetia.ws.ar.json.DataCertRequest;

/**
 * Parámetros de construcción del xml de solicitud: los datos de la petición.
 */
public class XmlBuildParams {

	private DataCertRequest request;

	public XmlBuildParams(DataCertRequest request) {
		this.request = request;
	}

	public DataCertRequest getRequest() {
		return request;
	}
}
