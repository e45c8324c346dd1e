/*
 * Contract for a crypto token backend of one ManagerType that can hold several tokens, each
 * addressed by serial number, with certificates and keys addressed by alias within a token.
 * Callers enumerate tokens through getTokenCount and getSerialNumberToken or through getTKManager,
 * then pass serial number and alias pairs to the certificate, key, PIN, encryption and generation
 * methods. It extends the signature token contract. ANFControl obtains implementations from the
 * factory and sends a token's certificate to the auth URL before calling login or getKeyPair.
 */
package com.renmetia.cryptotoken;

import com.renmetia.cryptotoken.api.sign.ANFSignatureToken;
import com.renmetia.cryptotoken.api.tkmanager.AuthInfo;
import com.renmetia.cryptotoken.api.token.TokenInfo;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.TKManager;
import com.renmetia.cryptotoken.usb.USB;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;

public interface ANFCryptoToken extends ANFSignatureToken
{
	/**
	 * Methods taking serialNumber act on that one token among those the backend manages, not on
	 * the backend as a whole.
	 */
	public abstract void reloadToken(String serialNumber);

	public abstract void resetToken(String serialNumber);

	public abstract void reuseToken();

	public abstract boolean changePIN(String serialNumber, String pin);

	/**
	 * Pairs with getTokenCount() for index-based enumeration of the serial numbers.
	 */
	public abstract String getSerialNumberToken(int index);

	public abstract byte[] generateRequest(String serialNumber, X500Name subjectDN, BigInteger nonce, Date notBefore, Date notAfter, int keyUsage, ASN1Set attributeSet, String algorithm);

	public abstract void importCertificate(String serialNumber, String alias, X509Certificate[] certificateChain);

	public abstract void removeCertificate(String serialNumber, String alias) throws Throwable;

	/**
	 * Returns aliases for one token; these are the alias values that the certificate, key and
	 * crypto methods take for the same serial number.
	 */
	public abstract Enumeration<String> getAlias(String serialNumber);

	public abstract X509Certificate getCertificate(String serialNumber, String alias);

	public abstract char[] getPIN(String serialNumber, String alias);

	public abstract X509Certificate[] getCertificateChain(String serialNumber, String alias);

	public abstract Provider getProvider(String serialNumber);

	public abstract KeyStore getKeyStore(String serialNumber);

	public abstract KeyPair getKeyPair(String serialNumber, String alias);

	/**
	 * This overload takes the password from the caller, while the two-argument form leaves
	 * obtaining it to the implementation; decryptData has the same split.
	 */
	public abstract KeyPair getKeyPair(String serialNumber, String alias, char[] password);

	public abstract PrivateKey getPrivateKey(String serialNumber, String alias);

	public abstract byte[] encryptData(String serialNumber, String alias, byte[] data, String algorithm);

	public abstract byte[] decryptData(String serialNumber, String alias, byte[] data, String algorithm);

	public abstract byte[] decryptData(String serialNumber, String alias, byte[] data, String algorithm, char[] password);

	public abstract String getPKCS11Pr(String string);

	public abstract KeyPair _generateKeyPair(String algorithm, int size) throws KeyStoreException;

	public abstract boolean canGenerateCertificateCount(String serialNumber, int generateCount);

	public abstract String createCertificate(String serialNumber, int keyUsage, String algorithm, String dn, String subject, Date notBefore, Date notAfter, HashMap<String, String> attributes, String keysize, String securityPolicy);

	public abstract LinkedList<X509Certificate> getX509Certificates(String termoId);

	public abstract LinkedList<X509Certificate> getCertificates(TKManager m);

	/**
	 * Index-based access to the per-token managers; findTokenBySerialNumber reaches the same kind
	 * of object by serial number.
	 */
	public abstract TKManager getTKManager(int i);

	public abstract int getTokenCount();

	public abstract TokenInfo getTokenInfo(String serialNumber);

	public abstract ManagerType getType();

	public abstract boolean update();

	public abstract USB getUSB(String serialNumber);

	public abstract X509Certificate getCertificadoFirmante(String serialNumber, String alias);

	public abstract X509Certificate createCertAndKeyPair(String serialNumber, String subjectName, int validyDays, String issuerAndSN, String algorithm, Date bmsGneration, Date notAvailable, HashMap<String, String> attributes, String keysize, char[] pin);

	public abstract TKManager findTokenBySerialNumber(String serialNumber);

	public abstract SecretKey generateSecretKey(String algorithm, int size);

	public abstract boolean isHSM();

	public abstract boolean login(String serialNumber, String pin);

	public abstract AuthInfo getCounterInfo(String serialNumber, String alias);

	public abstract String getStoreName(String serialNumber);

	public abstract boolean alwaysUpdate();

	public abstract List<String> importPFX(String serialNumber, File file, char[] pin);

	public abstract void setUpdateRequired(boolean b);

	public abstract boolean isRequireUpdate();
}
