/*
 * Request carrying pin, puk and alias, plus a certs string array and an EncodeType, together with
 * userId and pass.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.EncodeType;

public class RequestImportCertificate extends SimpleRequest {

	public String pin;
	public String puk;
	public String alias;
	public String[] certs;
	public EncodeType encodeType;

	public RequestImportCertificate() {
	}

	/**
	 * Forwards with certs and encodeType null; the full constructor stores the given array
	 * reference as is, so later changes to the caller's array show through.
	 */
	public RequestImportCertificate(String userId, String pass, String pin, String puk, String alias) {
		this(userId, pass, pin, puk, alias, null, null);
	}

	public RequestImportCertificate(String userId, String pass, String pin, String puk, String alias, String[] certs, EncodeType encodeType) {
		this.userId = userId;
		this.pass = pass;
		this.pin = pin;
		this.puk = puk;
		this.alias = alias;
		this.certs = certs;
		this.encodeType = encodeType;
	}

}
