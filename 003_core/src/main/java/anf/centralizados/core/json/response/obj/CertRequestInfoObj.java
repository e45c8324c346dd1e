/*
 * Getter and setter contract for one certificate request entry with url, localizador, response and
 * subject strings.
 */
package anf.centralizados.core.json.response.obj;

public interface CertRequestInfoObj {

	public String getUrl();

	public void setUrl(String url);

	public String getLocalizador();

	public void setLocalizador(String localizador);

	public String getResponse();

	public void setResponse(String response);

	public String getSubject();

	public void setSubject(String subject);

}
