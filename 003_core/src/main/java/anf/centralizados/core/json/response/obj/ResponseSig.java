/*
 * Contract for four String properties, localizador, status and two fecha values, each as a getter
 * and setter pair.
 */
package anf.centralizados.core.json.response.obj;

public interface ResponseSig {

	public String getLocalizador();

	public void setLocalizador(String localizador);

	public String getStatus();

	public void setStatus(String status);

	public String getFechaCreacion();

	public void setFechaCreacion(String fecha_creacion);

	public String getFechaActivacion();

	public void setFechaActivacion(String fecha_activacion);
}
