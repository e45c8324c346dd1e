/*
 * Adds alias, url, method, payload and a headers map to PinRequest; capitalizeHeaders starts as
 * false.
 */
package anf.centralizados.core.json.request;

import java.util.Map;

public class RequestTLSAuth extends PinRequest {

	public String alias;

	public String url;
	public String method;
	public String payload;
	public Map<String, String> headers;
	public boolean capitalizeHeaders = false;
}
