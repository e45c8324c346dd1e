/*
 * Request adding no fields of its own; it carries only the inherited userId and pass.
 */
package anf.centralizados.core.json.request;

public class RequestGetPersonalInformation extends SimpleRequest {

	public RequestGetPersonalInformation() {
	}

	public RequestGetPersonalInformation(String userId, String pass) {
		this.userId = userId;
		this.pass = pass;
	}

}
