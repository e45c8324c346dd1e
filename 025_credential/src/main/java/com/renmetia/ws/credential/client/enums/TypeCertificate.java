/*
 * Certificate kinds; Client sends the constant name as the type_certificate parameter.
 */
package com.renmetia.ws.credential.client.enums;

public enum TypeCertificate {
	PF,RLPJ
}
