/*
 * Enumerates two request type constants, ANFGESTION and WSAR.
 */
package com.renmetia.cert.request.model;

public enum RequestType {
	ANFGESTION,
	WSAR
}
