package com.renmetia.cryptotoken.tkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renmetia.cryptotoken.tkmanager.token.ANFTokenFactory;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.SoftHsmToken;

import org.junit.jupiter.api.Test;

/**
 * A token whose PIN was found locked is kept in serialLocked by its serial number and left out of the
 * next listings of its type.
 */
class TKManagerFactoryTest {

	@Test
	void lockedTokenIsLeftOut() throws Exception {
		long slot = SoftHsmToken.linkST();
		TKManagerFactory factory = new TKManagerFactory(null);
		assertEquals(1, factory.getTKManagers(ManagerType.P11_ST).length);

		String serial = new String(new P11Manager(SoftHsmToken.MODULE).getTokenInfo(slot).getSerialNumber());
		TKManagerFactory.serialLocked.add(serial);
		try {
			assertEquals(0, factory.getTKManagers(ManagerType.P11_ST).length);
		} finally {
			TKManagerFactory.serialLocked.remove(serial);
		}
	}

	@Test
	void anAnfP11TokenNamesItsLibrary() throws Exception {
		CK_TOKEN_INFO info = new P11Manager(SoftHsmToken.MODULE).getTokenInfo(SoftHsmToken.slot());
		assertEquals("PKCS11Libs/anfp11/anfpkcs11.dll", ANFTokenFactory.getToken(PKCS11Type.ANFP11, info, 0).getTokenPkcs11());
	}
}
