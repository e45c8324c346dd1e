/*
 * Request for the entry named by alias, carrying old and newPin values plus puk and code, with
 * userId and pass.
 */
package anf.centralizados.core.json.request;

public class RequestChangePin extends SimpleRequest {

	public String alias;
	public String old;
	public String newPin;
	public String puk;
	public String code;

	public RequestChangePin() {
	}

	public RequestChangePin(String userId, String pass, String alias, String old, String newPin, String puk,
			String code) {
		this.userId = userId;
		this.pass = pass;
		this.alias = alias;
		this.old = old;
		this.newPin = newPin;
		this.puk = puk;
		this.code = code;
	}

}
