package com.renmetia.ws.ar.json;

/**
 * Request states reported by the status check. The comments on the constants describe each state.
 */
public enum CertRequestStatus {
	
	ERROR_SOLICITUD, // Error en los datos de la solicitud
	VALIDANDO_SOLICITUD, // La información de la solicitud está siendo validada
	TRAMITANDO, // La solicitud está siendo tramitada
	TRAMITADO, // La solicitud ya ha sido tramitada
	ACTIVADO, // El certificado ya ha sido activado
	VALIDACION, // En validación
	RECHAZADO,
	PENDIENTE_EMISION, // Pendiente de emision
	EMITIDO, // Emitido
	REVOCADO, // Revocado
	CADUCADO, // Caducado
	DESCONOCIDO;
	
}
