/*
 * Declares four certificate profile constants as an enum.
 */
package anf.jfxclient.api;

public enum CertProfileEnum {
	SSL_DV,
	SSL_OV,
	SSL_EV,
	QSEALC;
}
