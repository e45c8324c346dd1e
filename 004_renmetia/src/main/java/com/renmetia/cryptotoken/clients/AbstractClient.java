/*
 * Stores a service URL and timeout given at construction for subclasses.
 */
package com.renmetia.cryptotoken.clients;

public class AbstractClient {
	
	protected String url = "";
	protected long timeout = 30000;
	
	public AbstractClient(String url, long timeout){
		this.url = url;
		this.timeout = timeout;
	}

}
