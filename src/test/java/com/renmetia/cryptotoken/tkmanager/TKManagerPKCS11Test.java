package com.renmetia.cryptotoken.tkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmetia.cryptotoken.tkmanager.dto.PrivateKeyLogin;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.impl.PasswordCounterBehaviour;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.SoftHsmToken;
import com.renmetia.pkcs11.provider.model.JNAToken;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * PIN entry on a PKCS#11 token (SoftHSM2) as KeyBoardHandler.checkPassword runs it: the manager's
 * login action inside the keyboard's PIN counter.
 */
class TKManagerPKCS11Test {

	private TKManagerSafeNet tk;
	private PasswordCounterBehaviour<KeyStore> pin;

	@BeforeEach
	void token() throws Exception {
		tk = new TKManagerSafeNet(new P11Manager(SoftHsmToken.MODULE), SoftHsmToken.slot());
		// a login left by another test would let any PIN through
		JNAToken token = tk.getToken();
		token.p11().getPkcs11().Logout(token.getLastSession().id());
		pin = new PasswordCounterBehaviour<>(tk.new LoginAction(tk.getKeyStore()), null, tk.MAX_PIN,
				tk.getStartCounter(), tk.getSerialNumberToken());
	}

	@Test
	void wrongPinCountsAndRightPinLogsIn() {
		List<String> messages = new ArrayList<>();
		assertFalse(pin.accept(new PrivateKeyLogin("0000".toCharArray()), messages::add));
		assertNull(pin.getResult());
		assertEquals(1, messages.size());

		assertTrue(pin.accept(new PrivateKeyLogin(SoftHsmToken.PIN.toCharArray()), messages::add));
		assertNull(pin.getResult().getError());
		assertSame(tk.getKeyStore(), pin.getResult().getResult());
	}

	@Test
	void pinTriesEndAtMaxPin() {
		for (int i = 1; i < tk.MAX_PIN; i++) {
			assertFalse(pin.accept(new PrivateKeyLogin("0000".toCharArray()), m -> { }));
		}
		assertTrue(pin.accept(new PrivateKeyLogin("0000".toCharArray()), m -> { }));
	}

	@Test
	void initUserPinUsesThePukGiven() {
		// the PUK is the token's SO PIN, not the device's default one; the user PIN stays the tests' one
		assertTrue(tk.initUserPIN(null, null, SoftHsmToken.SO_PIN.toCharArray(), SoftHsmToken.PIN.toCharArray()));
	}
}
