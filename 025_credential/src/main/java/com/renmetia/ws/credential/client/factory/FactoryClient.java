/*
 * Builds clients: each getClient call returns a new Client for the URL and timeout, created
 * without OAuth parameters.
 */
package com.renmetia.ws.credential.client.factory;

import com.renmetia.ws.credential.client.client.Client;
import com.renmetia.ws.credential.client.interfaces.IClient;
import com.renmetia.ws.credential.client.interfaces.IFactoryClient;

public class FactoryClient implements IFactoryClient{

	@Override
	public IClient getClient(String url, int timeout) {
		IClient client = new Client(url,timeout);
		return client;
	}

}
