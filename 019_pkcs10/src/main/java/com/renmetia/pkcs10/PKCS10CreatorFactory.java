/*
 * Hands out the default PKCS#10 creator, a new PKCS10CreatorV1 on each call.
 */
package com.renmetia.pkcs10;

import com.renmetia.pkcs10.impl.PKCS10CreatorV1;

/**
 * Factory class
 *
 */
public class PKCS10CreatorFactory {

	public static PKCS10Creator defaultPKCS10Creator() {
		return new PKCS10CreatorV1();
	}

}
