/*
 * Request identifying one alias alongside userId and pass; the empty constructor leaves all three
 * null.
 */
package anf.centralizados.core.json.request;

public class RequestGetInfoCert extends SimpleRequest {

	public String alias;

	public RequestGetInfoCert() {
	}

	public RequestGetInfoCert(String userId, String pass, String alias) {
		this.userId = userId;
		this.pass = pass;
		this.alias = alias;
	}

}
