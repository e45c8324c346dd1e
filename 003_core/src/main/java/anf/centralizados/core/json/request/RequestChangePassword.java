/*
 * Request carrying the current pass, a newPass and a code alongside userId, each copied unchanged
 * by the full constructor.
 */
package anf.centralizados.core.json.request;

public class RequestChangePassword extends SimpleRequest {

	public String newPass;
	public String code;

	public RequestChangePassword() {
	}

	public RequestChangePassword(String userId, String pass, String newPass, String code) {
		this.userId = userId;
		this.pass = pass;
		this.newPass = newPass;
		this.code = code;
	}

}
