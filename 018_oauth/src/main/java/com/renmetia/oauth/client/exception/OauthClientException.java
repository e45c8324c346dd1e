/*
 * Unchecked exception for client failures, so callers need not declare it.
 */
package com.renmetia.oauth.client.exception;

public class OauthClientException extends RuntimeException {

	public OauthClientException() {
		// The cast selects the cause constructor over the String one.
		this((Throwable) null);
	}

	public OauthClientException(String msg) {
		super(msg);
	}

	public OauthClientException(String msg, Throwable e) {
		super(msg, e);
	}

	public OauthClientException(Throwable e) {
		super("ERR_", e);
	}

}
