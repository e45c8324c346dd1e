/*
 * Request naming one alias along with userId and pass, each copied unchanged by the constructor.
 */
package anf.centralizados.core.json.request;

public class RequestRemoveCertificate extends SimpleRequest {

	public String alias;

	public RequestRemoveCertificate() {
	}

	public RequestRemoveCertificate(String userId, String pass, String alias) {
		this.userId = userId;
		this.pass = pass;
		this.alias = alias;
	}

}
