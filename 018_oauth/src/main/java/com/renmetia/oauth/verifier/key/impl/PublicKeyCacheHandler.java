/*
 * Holds one cached public key and decides when to ask the update function for a new one.
 */
package com.renmetia.oauth.verifier.key.impl;

import com.renmetia.oauth.verifier.key.KeyIdProvider;

import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;

public class PublicKeyCacheHandler {

	private PublicKey publicKeyCached = null;
	private Date lastUpdate = null;
	private KeyIdProvider updateFunction;

	public PublicKeyCacheHandler(KeyIdProvider updateFunction) {
		this.updateFunction = updateFunction;
	}

	/**
	 * Refreshes when nothing is cached, when the last fetch left no key, or when the key is over a
	 * day old. For example, a fetch at 09:00 yesterday checked at 09:30 today gives 09:30
	 * yesterday, after 09:00, so it refreshes. The keyId only reaches the update function; a
	 * cached key is returned for any ID until it expires.
	 */
	public PublicKey getPublicKeyCached(String keyId) {
		boolean update = false;
		if (publicKeyCached != null) {
			if (lastUpdate == null) {
				update = true;
			} else {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, -1);
				update = cal.getTime().after(lastUpdate);
			}
		} else {
			update = true;
		}
		if (update && updateFunction != null) {
			publicKeyCached = updateFunction.getPublicKey(publicKeyCached, keyId);
			if (publicKeyCached != null) {
				lastUpdate = new Date();
			} else {
				// Clearing the time forces another fetch on the next call.
				lastUpdate = null;
			}
		}
		return publicKeyCached;
	}
}
