/*
 * Request bundling pin, puk, alias, signAlias, signAlg, x500Name, serial, notBefore and notAfter
 * strings, an int keySize, attributes and an EncodeType with userId and pass. The shorter
 * constructor forwards every argument in the same order and sets encodeType to null.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.EncodeType;

public class RequestGenerateRequest extends SimpleRequest {

	public String pin;
	public String puk;
	public String alias;
	public String signAlias;
	public String signAlg;
	public String x500Name;
	public String serial;
	public String notBefore;
	public String notAfter;
	/**
	 * A primitive int, so it reads 0 when built with the empty constructor, rather than null like
	 * the string fields.
	 */
	public int keySize;
	public String attributes;
	public EncodeType encodeType;

	public RequestGenerateRequest() {
	}

	public RequestGenerateRequest(String userId, String pass, String pin, String puk, String alias, String signAlias, String signAlg, String x500Name, String serial, String notBefore, String notAfter, int keySize, String attributes) {
		this(userId, pass, pin, puk, alias, signAlias, signAlg, x500Name, serial, notBefore, notAfter, keySize, attributes, null);
	}

	public RequestGenerateRequest(String userId, String pass, String pin, String puk, String alias, String signAlias, String signAlg, String x500Name, String serial, String notBefore, String notAfter, int keySize, String attributes, EncodeType encodeType) {
		this.userId = userId;
		this.pass = pass;
		this.pin = pin;
		this.puk = puk;
		this.alias = alias;
		this.signAlias = signAlias;
		this.signAlg = signAlg;
		this.x500Name = x500Name;
		this.serial = serial;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
		this.keySize = keySize;
		this.attributes = attributes;
		this.encodeType = encodeType;
	}

}
