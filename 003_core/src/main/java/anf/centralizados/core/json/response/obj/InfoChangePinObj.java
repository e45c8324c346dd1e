/*
 * Contract for one alias with its change count and its last change date as a string.
 */
package anf.centralizados.core.json.response.obj;

public interface InfoChangePinObj {

	public String getAlias();

	public void setAlias(String alias);

	public int getCount();

	public void setCount(int count);

	public String getLastDateChange();

	public void setLastDateChange(String lastDateChange);

}
