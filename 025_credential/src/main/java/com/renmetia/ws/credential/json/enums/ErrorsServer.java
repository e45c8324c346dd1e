/*
 * Lists server-side failure kinds as bare constants without codes or texts.
 */
package com.renmetia.ws.credential.json.enums;

public enum ErrorsServer {
	UNKNOW_ERROR, INTERNAL_SERVER_ERROR, B64_CERT_NOT_VALID, WRONG_PARAMS, NO_ERROR
}
