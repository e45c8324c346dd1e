/*
 * Request carrying alias, puk, newPin and code with userId and pass, copied as given by the
 * six-argument constructor.
 */
package anf.centralizados.core.json.request;

public class RequestUnlockPin extends SimpleRequest {

	public String alias;
	public String puk;
	public String newPin;
	public String code;

	public RequestUnlockPin() {
	}

	public RequestUnlockPin(String userId, String pass, String alias, String puk, String newPin, String code) {
		this.userId = userId;
		this.pass = pass;
		this.alias = alias;
		this.puk = puk;
		this.newPin = newPin;
		this.code = code;
	}

}
