/*
 * Three chain formats; PKCS7 is the one CertFormat lacks.
 */
package com.renmetia.centralizados.enums;

public enum CertChainFormat {
	PEM, DER, PKCS7
}
