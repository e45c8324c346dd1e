/*
 * Request carrying localizador and passSig alongside userId and pass, copied as given by the
 * four-argument constructor.
 */
package anf.centralizados.core.json.request;

public class RequestDecodeSig extends SimpleRequest {

	public String localizador;
	public String passSig;

	public RequestDecodeSig() {
	}

	public RequestDecodeSig(String userId, String pass, String localizador, String passSig) {
		this.userId = userId;
		this.pass = pass;
		this.localizador = localizador;
		this.passSig = passSig;
	}

}
