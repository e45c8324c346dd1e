/*
 * Request carrying mail and phoneNumber with userId and pass; url is never set by a constructor,
 * so it stays null unless assigned.
 */
package anf.centralizados.core.json.request;

public class RequestCreateVerificationCode extends SimpleRequest {

	public String mail;
	public String phoneNumber;
	public String url;

	public RequestCreateVerificationCode() {
	}

	public RequestCreateVerificationCode(String userId, String pass, String mail, String phoneNumber) {
		this.userId = userId;
		this.pass = pass;
		this.mail = mail;
		this.phoneNumber = phoneNumber;
	}

}
