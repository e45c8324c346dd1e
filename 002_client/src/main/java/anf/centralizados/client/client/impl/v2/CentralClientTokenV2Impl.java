/*
 * Client built from a token that was already issued, with no password to fetch a new one.
 */
package anf.centralizados.client.client.impl.v2;

import com.renmetia.centralizados.error.NoPasswordProvidedException;

public class CentralClientTokenV2Impl extends CentralClientGenericV2Impl {
	public CentralClientTokenV2Impl(String userId, String token, String host, int port) {
		super(userId, host, port);
		this.token = token;
		this.initCache();
	}
	
	public CentralClientTokenV2Impl(String userId, String token, String url) {
		super(userId, url);
		this.token = token;
		this.initCache();
	}
	
	@Override
	protected void requestToken(boolean force) {
		// A non-forced request keeps the given token; a forced renewal cannot be done and throws
		// NoPasswordProvidedException.
		if (force) {
			throw new NoPasswordProvidedException();
		}
	}
}
