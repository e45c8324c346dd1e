/*
 * Standalone request holding only a userId; it does not extend SimpleRequest, so it has no pass
 * field.
 */
package anf.centralizados.core.json.request;

public class RequestExisteUsuario {

	public String userId;

	public RequestExisteUsuario() {

	}

	public RequestExisteUsuario(String userId) {
		this.userId = userId;
	}

}
