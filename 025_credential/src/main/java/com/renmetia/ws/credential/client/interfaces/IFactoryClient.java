/*
 * Contract for building an IClient from a server URL and a timeout.
 */
package com.renmetia.ws.credential.client.interfaces;

public interface IFactoryClient {
	public IClient getClient(String url, int timeout);

}
