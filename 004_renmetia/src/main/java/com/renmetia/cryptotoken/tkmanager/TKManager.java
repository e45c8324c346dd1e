/*
 * Declares the full set of operations a token manager offers on top of TokenManager. These cover
 * PIN handling, key and certificate management, signing, verification, encryption, decryption,
 * request generation and locking. Shared algorithm names and byte headers are also defined here,
 * so implementations and callers use the same strings. The interface fixes only signatures; how
 * each token answers these calls depends on the implementing class.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.AuthInfo;
import com.renmetia.cryptotoken.api.tkmanager.TokenManager;
import com.renmetia.cryptotoken.api.tkmanager.params.UnlockPINParams;
import com.renmetia.cryptotoken.api.token.TokenInfo;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.pkcs10.PKCS10Creator;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;

public interface TKManager extends TokenManager {

	/**
	 * Key algorithm name in the standard JCA naming.
	 */
	public static final String KEY_ALG = "RSA";
	/**
	 * The JCA name NONEwithRSA signs the supplied bytes as given, without hashing them first.
	 */
	public static final String RSA = "NONEwithRSA";
	public static final String SHA1 = "SHA1withRSA";
	public static final String SHA224 = "SHA224withRSA";
	public static final String SHA256 = "SHA256withRSA";
	public static final String SHA384 = "SHA384withRSA";
	public static final String SHA512 = "SHA512withRSA";
	/**
	 * SIGN_ALG and HASH_ALG list the same five digests in the same order, so index 2 gives
	 * SHA256withRSA in one and SHA256 in the other.
	 */
	public static final String SIGN_ALG[] = new String[] { SHA1, SHA224, SHA256, SHA384, SHA512 };
	public static final String HASH_ALG[] = new String[] { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
	/**
	 * JCA transformation string: RSA in ECB mode with PKCS#1 v1.5 padding.
	 */
	public static final String CIPHER_ALG = "RSA/ECB/PKCS1Padding";
	public static final byte[] SHA1Header = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05,
			0x00, 0x04, 0x14 };
	public static final byte[] SHA224Header = { 0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
			0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1c };
	public static final byte[] SHA256Header = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
			0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
	public static final byte[] SHA384Header = { 0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
			0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };
	public static final byte[] SHA512Header = { 0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
			0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };
	/**
	 * HEADERS keeps the digest order of SIGN_ALG and HASH_ALG, so the header at an index belongs
	 * to the digest at that index.
	 */
	public static final byte[][] HEADERS = new byte[][] { SHA1Header, SHA224Header, SHA256Header, SHA384Header,
			SHA512Header };

	void reloadToken();

	void resetToken();

	boolean changePIN(String oldPIN);

	boolean changePIN(String s, char[] oldPIN, char[] newPIN, char[] confirmPIN);

	String getSerialNumberToken();

	byte[] generateRequest(String alias, X500Name dnname, BigInteger serialNumber, Date notBefore, Date notAfter,
			int keyUsage, ASN1Set extensions, String signatureAlgorithm);

	void importCertificate(String alias, X509Certificate[] chain);

	/**
	 * Declared to throw Throwable, so every caller must catch or declare Throwable itself.
	 */
	void removeCertificate(String alias) throws Throwable;

	Enumeration<String> getAlias();

	X509Certificate getCertificate(String alias);

	X509Certificate[] getCertificateChain(String alias);

	Provider getProvider();

	KeyStore getKeyStore();

	KeyPair getKeyPair(String alias);

	KeyPair getKeyPair(String alias, char[] password);

	byte[] signData(String alias, byte[] data, String hashAlgorithm);

	byte[] signData(String alias, byte[] data, String hashAlgorithm, char[] extras);

	boolean verifyData(String alias, byte[] data, byte[] signedData, String signAlgorithm);

	byte[] encryptData(String alias, byte[] data, String algorithm);

	byte[] decryptData(String alias, byte[] data, String algorithm);

	byte[] decryptData(String alias, byte[] data, String algorithm, char[] extras);

	TokenInfo getTokenInfo();

	int[] getCertificateCounts();

	LinkedList<X509Certificate> getCertificates();

	boolean canGenerateCertificateCount(int certsNeeded);

	X509Certificate[] convertCertificateArraytoX509CertificateArray(Certificate certs[]);

	boolean isAllItemInstanceOfX509Certificate(Certificate certs[]);

	String getPrPath();

	PrivateKey getPrivateKey2(String a);

	/**
	 * Unlike most methods here, this one declares a checked KeyStoreException.
	 */
	KeyPair _generateKeyPair(int keysize) throws KeyStoreException;

	SecretKey generateSecretKey(int keysize);

	X509Certificate createCertAndKeyPair(String dnname, X500Name x509name, BigInteger serialNumber, Date startDate,
			Date endDate, int keysize, char[] extras);

	USB getUSB();

	PrivateKey getPrivateKey(String alias);

	PrivateKey getPrivateKey(String alias, char[] password);

	boolean containsAlias(String aliasName);

	Locker getLocker();

	char[] getPIN(String alias);

	AuthInfo getCounterInfo(String alias);

	String getName();

	boolean unlockPIN(UnlockPINParams unlockPINParams);

	boolean initUserPIN(String alias, String usePin, char[] newPin, char[] confirmationPin);

	String getNewValidAlias(X500Name subject);

	List<String> importPFX(File file, char[] allow_save);

	boolean accept(ProfilePolicy ppolicy);

	/**
	 * lock returns a Locker, and unlock accepts a Locker, which pairs acquiring and releasing
	 * access to the token.
	 */
	Locker lock();

	void unlock(Locker locker);

	Signature getSignatureInstance(String alias);

	boolean isSignatureStore();

	void setPkcs10Creator(PKCS10Creator pkcs10Creator);

	void saveStore();

	void setCommonKeyBoardId(String commonKeyboardId);

}
