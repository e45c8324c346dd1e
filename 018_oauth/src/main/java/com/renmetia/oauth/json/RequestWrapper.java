/*
 * Generic holder that places any value under a field named request.
 */
package com.renmetia.oauth.json;

public class RequestWrapper<T> {
	
	T request;
	
	public RequestWrapper() {}
	
	public RequestWrapper(T request) {
		this.request = request;
	}
	
	public T getRequest() {
		return request;
	}
}
