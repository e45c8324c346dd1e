/*
 * Certificate types as bare constants with no fields, so each is known only by its name and its
 * declaration order.
 */
package com.renmetia.ws.ar.enums;

/**
 * Enumeración que representa los diferentes tipos de
 * certificados.
 */

public enum TypeCert {

	/**
	 * Names are case-sensitive, so valueOf needs the exact spelling, such as TSU or sslPSD2.
	 */
	pfisfirma,
	pfisaut,
	pfiscifrado,
	pfiscorpfirma,

	replegalpjaut,
	replegalpjfirma,
	replegalpjcifrado,

	replegalentsinpjfirma,
	replegalentsinpjcifrado,
	replegalentsinpjaut,

	replegaladminaut,
	replegaladminfirma,
	replegaladmincifrado,

	publicofirmaalto,
	publicoautalto,
	publicocifradoalto,
	publicomedio,

	selloelec,
	selloelecaappnivmedio,
	selloelecaappnivalto,
	selloelecpsd2,

	TSU,

	ssldv,
	sslov,
	sslev,
	sslPSD2,

	sedemedio,
	sedemedioev,
	sedealto,
	sedealtoev,

	arfirma,
	araut,
	arcifrado,

	rdefirma,
	rdeaut,
	rdecifrado,

	operadorfirma,
	operadoraut,
	operadorcifrado;
}
