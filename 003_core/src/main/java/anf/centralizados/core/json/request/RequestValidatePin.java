/*
 * Request carrying an alias and a pin with userId and pass, each copied as given by the
 * constructor.
 */
package anf.centralizados.core.json.request;

public class RequestValidatePin extends SimpleRequest {

	public String alias;
	public String pin;

	public RequestValidatePin() {
	}

	public RequestValidatePin(String userId, String pass, String alias, String pin) {
		this.userId = userId;
		this.pass = pass;
		this.alias = alias;
		this.pin = pin;
	}

}
