/*
 * Standalone request, not a SimpleRequest subclass, that declares its own userId and pass beside
 * alias, certSerialNumber, puk and pin.
 */
package anf.centralizados.core.json.request;

public class RequestInitUserPin {

	public String userId;
	public String pass;
	public String alias;
	public String certSerialNumber;
	public String puk;
	public String pin;

	public RequestInitUserPin() {
	}

	public RequestInitUserPin(String userId, String pass, String alias, String certSerialNumber, String puk, String pin) {
		this.userId = userId;
		this.pass = pass;
		this.alias = alias;
		this.certSerialNumber = certSerialNumber;
		this.puk = puk;
		this.pin = pin;
	}

}
