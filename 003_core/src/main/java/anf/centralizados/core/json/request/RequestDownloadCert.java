/*
 * Request naming a single alias along with userId and pass, copied unchanged by the three-argument
 * constructor.
 */
package anf.centralizados.core.json.request;

public class RequestDownloadCert extends SimpleRequest {

	public String alias;

	public RequestDownloadCert() {
	}

	public RequestDownloadCert(String userId, String pass, String alias) {
		this.userId = userId;
		this.pass = pass;
		this.alias = alias;
	}

}
