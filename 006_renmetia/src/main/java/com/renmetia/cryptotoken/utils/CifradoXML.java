/*
 * Encrypts and decrypts streams with a password. Each encryption draws a fresh random salt and IV,
 * derives an AES key from password and salt, and writes salt, IV and ciphertext in that order.
 * Decryption reads them back from the same offsets. Both paths go through cipher, so iteration
 * count, key length and tag size must stay the same for existing files to decrypt. encrypt throws
 * on failure, while decrypt and decryptFile log and return false.
 */
package com.renmetia.cryptotoken.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Password based encryption of the RA's .sig files: PBKDF2-HMAC-SHA256 key, AES-256-GCM.
 * Layout: salt (16) | iv (12) | ciphertext+tag.
 */
public class CifradoXML {

	private static final Logger log = LogManager.getLogger(CifradoXML.class);
	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 12;
	/**
	 * Changing these values would make files written with the old ones impossible to decrypt.
	 */
	private static final int ITERATIONS = 65536;

	private CifradoXML() {
	}

	public static void encrypt(String pwd, InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, pwd, salt, iv);
		out.write(salt);
		out.write(iv);
		// The whole input is held in memory, and GCM appends a 16-byte tag. Example: 100 bytes in
		// give 16 + 12 + 116 = 144 bytes out.
		out.write(cipher.doFinal(in.readAllBytes()));
		out.flush();
	}

	public static boolean decrypt(String pwd, InputStream in, OutputStream out) {
		try {
			byte[] data = in.readAllBytes();
			// Input shorter than 28 bytes can't hold salt and IV, so it is rejected before any key
			// derivation.
			if (data.length < SALT_LEN + IV_LEN) {
				return false;
			}
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, pwd, Arrays.copyOfRange(data, 0, SALT_LEN),
					Arrays.copyOfRange(data, SALT_LEN, SALT_LEN + IV_LEN));
			// A wrong password or altered data fails the GCM tag check inside doFinal, which
			// throws before anything is written, so the method returns false.
			out.write(cipher.doFinal(data, SALT_LEN + IV_LEN, data.length - SALT_LEN - IV_LEN));
			out.flush();
			return true;
		} catch (IOException | GeneralSecurityException e) {
			log.info("no se ha podido descifrar: {}", e.toString());
			return false;
		}
	}

	public static boolean decryptFile(InputStream in, OutputStream out, String pwd) {
		// Same as decrypt with the arguments reordered.
		return decrypt(pwd, in, out);
	}

	private static Cipher cipher(int mode, String pwd, byte[] salt, byte[] iv) throws GeneralSecurityException {
		// The key is derived as 256 bits, which selects AES-256.
		PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), salt, ITERATIONS, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
