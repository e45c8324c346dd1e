/*
 * Request carrying pin, puk, a data string and its EncodeType, along with userId and pass.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.EncodeType;

public class RequestLoadPfx extends SimpleRequest {

	public String pin;
	public String puk;
	public String data;
	public EncodeType encodeType;

	public RequestLoadPfx() {
	}

	/**
	 * Delegates to the full constructor with data and encodeType set to null.
	 */
	public RequestLoadPfx(String userId, String pass, String pin, String puk) {
		this(userId, pass, pin, puk, null, null);
	}

	public RequestLoadPfx(String userId, String pass, String pin, String puk, String data, EncodeType encodeType) {
		this.userId = userId;
		this.pass = pass;
		this.pin = pin;
		this.puk = puk;
		this.data = data;
		this.encodeType = encodeType;
	}

}
