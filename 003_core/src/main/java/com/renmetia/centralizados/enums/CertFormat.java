/*
 * The two formats CertificateConverter.to chooses between by name.
 */
package com.renmetia.centralizados.enums;

public enum CertFormat {
	PEM, DER
}
