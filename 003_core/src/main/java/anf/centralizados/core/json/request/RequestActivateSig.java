/*
 * Request carrying the inherited userId and pass plus pin, puk, localizador and passSig, all
 * copied as given by the full constructor.
 */
package anf.centralizados.core.json.request;

public class RequestActivateSig extends SimpleRequest {

	public String pin;
	public String puk;
	public String localizador;
	public String passSig;

	public RequestActivateSig() {
	}

	public RequestActivateSig(String userId, String pass, String pin, String puk, String localizador, String passSig) {
		this.userId = userId;
		this.pass = pass;
		this.pin = pin;
		this.puk = puk;
		this.localizador = localizador;
		this.passSig = passSig;
	}

}
