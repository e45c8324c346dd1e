/*
 * Round-trips a small XML document through CifradoXML with a password. What encrypt writes,
 * decryptFile restores byte for byte with the same password. decrypt with a different password
 * returns false and writes nothing.
 */
package com.renmetia.cryptotoken.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CifradoXMLTest {

	private static final byte[] XML = "<ApplicationForm><Applicant/></ApplicationForm>".getBytes(StandardCharsets.UTF_8);

	/**
	 * Encrypts the fixed XML in memory and returns the bytes written, so each test starts from a
	 * fresh ciphertext.
	 */
	private static byte[] encrypt(String pwd) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CifradoXML.encrypt(pwd, new ByteArrayInputStream(XML), out);
		return out.toByteArray();
	}

	@Test
	void decryptsWhatItEncrypted() throws Exception {
		byte[] sig = encrypt("USR_LOC1_PSW_123456");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// decryptFile takes the streams first and the password last, while encrypt and decrypt
		// take the password first.
		assertTrue(CifradoXML.decryptFile(new ByteArrayInputStream(sig), out, "USR_LOC1_PSW_123456"));
		assertArrayEquals(XML, out.toByteArray());
	}

	@Test
	void wrongPasswordFailsAndWritesNothing() throws Exception {
		byte[] sig = encrypt("USR_LOC1_PSW_123456");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		assertFalse(CifradoXML.decrypt("USR_LOC1_PSW_654321", new ByteArrayInputStream(sig), out));
		// An empty output shows that a failed attempt passes no partial plaintext to the caller.
		assertEquals(0, out.size());
	}
}
