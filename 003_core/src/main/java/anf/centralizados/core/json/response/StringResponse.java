/*
 * ResponseImpl with a string result that this class offers only for reading, with no setter.
 */
package anf.centralizados.core.json.response;

import anf.centralizados.core.json.response.impl.ResponseImpl;

public class StringResponse extends ResponseImpl {

	private String result;

	public StringResponse() {
	}

	public String getResult() {
		return result;
	}
}
