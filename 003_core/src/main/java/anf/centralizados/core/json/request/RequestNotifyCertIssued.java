/*
 * Request with a userId and localizador only; the constructor leaves the inherited pass null.
 */
package anf.centralizados.core.json.request;

public class RequestNotifyCertIssued extends SimpleRequest {

	public String localizador;

	public RequestNotifyCertIssued() {
	}

	public RequestNotifyCertIssued(String userId, String localizador) {
		this.userId = userId;
		this.localizador = localizador;
	}

}
