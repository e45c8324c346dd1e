/*
 * Wraps a token supplied by the caller. Because no password is held, the session can never be
 * renewed: a forced refresh throws NoPasswordProvidedException, and an ordinary request keeps
 * using the given token.
 */
package anf.centralizados.client.client.impl;

import com.renmetia.centralizados.error.NoPasswordProvidedException;

public class CentralClientTokenImpl extends CentralClientGenericImpl {

	public CentralClientTokenImpl(final String userId, final String token, final String url, final int timeout) {
		super(userId, url, timeout);
		this.token = token;
	}

	public CentralClientTokenImpl(final String userId, final String token, final String url) {
		super(userId, url);
		this.token = token;
	}

	@Override
	protected void requestToken(final boolean forceNewToken) {
		// Without a password there is nothing to open a new session with, so a forced refresh
		// fails. A non-forced call returns without doing anything, even if the token is null.
		if(forceNewToken) {
			throw new NoPasswordProvidedException();
		}
	}
}
