/*
 * Request carrying code, alias, pin, retoFirma and an EncodeType with userId and pass; the full
 * constructor copies them all, and the empty one leaves them null.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.EncodeType;

public class RequestValidateSmsCredential extends SimpleRequest {

	public String code;
	public String alias;
	public String pin;
	public String retoFirma;
	public EncodeType encodeType;

	public RequestValidateSmsCredential() {
	}

	public RequestValidateSmsCredential(String userId, String pass, String code, String alias, String pin, String retoFirma, EncodeType encodeType) {
		this.userId = userId;
		this.pass = pass;
		this.code = code;
		this.alias = alias;
		this.pin = pin;
		this.retoFirma = retoFirma;
		this.encodeType = encodeType;
	}

}
