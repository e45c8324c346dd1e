/*
 * Request carrying an otp and a boxed Long expiration; the constructor sets expiration but leaves
 * otp null.
 */
package anf.centralizados.core.json.request;

public class RequestSesion extends SimpleRequest {

	public String otp;
	public Long expiration;

	public RequestSesion() {
	}

	public RequestSesion(String userId, String pass, Long expiration) {
		this.userId = userId;
		this.pass = pass;
		this.expiration = expiration;
	}

}
