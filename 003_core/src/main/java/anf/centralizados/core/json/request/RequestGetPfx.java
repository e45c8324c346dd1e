/*
 * Request carrying pin, alias and an EncodeType with userId and pass; the full constructor copies
 * each one, and the empty one leaves them null.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.EncodeType;

public class RequestGetPfx extends SimpleRequest {

	public String pin;
	public String alias;
	public EncodeType encodeType;

	public RequestGetPfx() { }

	public RequestGetPfx(String userId, String pass, String pin, String alias, EncodeType encodeType) {
		this.userId = userId;
		this.pass = pass;
		this.pin = pin;
		this.alias = alias;
		this.encodeType = encodeType;
	}

}
