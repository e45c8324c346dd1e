package com.renmetia.centralizados.enums;

/**
 * Segundo factor de autenticación del usuario: código por SMS o TOTP
 * (endpoints totp/qrcode y totp/verify).
 */
public enum MFAType {
	SMS, TOTP
}
