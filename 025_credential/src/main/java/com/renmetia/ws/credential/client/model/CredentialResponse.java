/*
 * Result of a credential call; the Response stays null until handleRequest stores it on success.
 */
package com.renmetia.ws.credential.client.model;

import com.renmetia.ws.credential.json.model.Response;

public class CredentialResponse extends AbstractClientModel<Response>{
	private Response result = null;
	
	public void setResult(Response result) {
		this.result = result;
	}

	@Override
	public Response getResult() {
		return result;
	}

}
