/*
 * Request carrying mail, phoneNumber, alias, idioma, nombre and apellidos, plus a code.
 */
package anf.centralizados.core.json.request;

public class RequestUpdatePersonalInformationUser extends SimpleRequest {

	public String mail;
	public String phoneNumber;
	public String alias;
	public String idioma;
	public String nombre;
	public String apellidos;
	public String code;

	public RequestUpdatePersonalInformationUser() {
	}

	public RequestUpdatePersonalInformationUser(String userId, String pass, String mail, String phoneNumber, String alias, String idioma, String nombre, String apellidos, String code) {
		// Unlike the sibling requests, passes userId and pass to the SimpleRequest constructor
		// instead of assigning the fields directly.
		super(userId, pass);
		this.mail = mail;
		this.phoneNumber = phoneNumber;
		this.alias = alias;
		this.idioma = idioma;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.code = code;
	}

}
