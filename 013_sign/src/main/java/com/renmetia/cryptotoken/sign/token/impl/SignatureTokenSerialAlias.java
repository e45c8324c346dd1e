/*
 * Connects DSS signing to a token and addresses one key by device serial and alias. The serial and
 * alias are fixed at construction and passed to the token on each signing, chain lookup and
 * Signature lookup. An optional PIN, when given, is forwarded with each signData call. sign
 * derives the JCE algorithm from the key's encryption algorithm and the digest, has the token sign
 * the bytes, then checks the result against the public key of the token's signing certificate
 * before returning it.
 */
package com.renmetia.cryptotoken.sign.token.impl;

import com.renmetia.cryptotoken.api.sign.ANFSignatureToken;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.tkmanager.utils.UtilsPki;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

public class SignatureTokenSerialAlias extends AbstractSignatureTokenConnection implements SignatureToken {
	

	private static final Logger log = Logger.getLogger(SignatureTokenSerialAlias.class);	

	protected ANFSignatureToken token;
	protected String serial;
	protected String alias;
	/**
	 * Null when the three-argument constructor is used, in which case sign calls the signData
	 * overload that takes no PIN.
	 */
	private char[] pin;

	
	public SignatureTokenSerialAlias(ANFSignatureToken manager, String serial, String alias,char[] pin) {
		this(manager,serial,alias);
		this.pin=pin;
	}
	
	public SignatureTokenSerialAlias(ANFSignatureToken manager, String serial, String alias) {
		token = manager;
		this.serial = serial;
		this.alias = alias;
	}
	
	@Override
	 public SignatureValue sign(ToBeSigned toBeSigned, DigestAlgorithm digestAlgorithm, DSSPrivateKeyEntry keyEntry) throws DSSException {

		EncryptionAlgorithm encryptionAlgorithm = keyEntry.getEncryptionAlgorithm();

		SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.getAlgorithm(encryptionAlgorithm, digestAlgorithm);

		// JavaDoc:  "SHA224withRSA", "SHA256withECDSA"
		String javaSignatureAlgorithm = signatureAlgorithm.getJCEId();

		log.info(new Object[] { "Signature algorithm : {}", javaSignatureAlgorithm });
		// Starts the timer. The finally block divides the elapsed nanoseconds by one million, so a
		// 2,500,000 ns call logs 2.5 ms, and the time is logged whether signing succeeds or
		// throws.
		double t1=System.nanoTime();
		try {
			byte[] signedData = pin != null ? token.signData(serial, alias, toBeSigned.getBytes(), signatureAlgorithm.getJCEId(), pin) : token.signData(serial, alias, toBeSigned.getBytes(), signatureAlgorithm.getJCEId());

			SignatureValue value = new SignatureValue();
			value.setAlgorithm(signatureAlgorithm);
			value.setValue(signedData);

			// Verification uses the provider registered under the name BC. If verifyData throws,
			// the signature value is not returned and the cause reaches the caller wrapped in a
			// DSSException.
			UtilsPki.verifyData(toBeSigned.getBytes(), signedData, token.getSignCertificate(serial, alias).getPublicKey(), signatureAlgorithm.getJCEId(), Security.getProvider("BC"));
			return value;
		} catch (Exception e) {
			throw new DSSException(e);
		}finally {
			log.info("tokensign in "+(System.nanoTime()-t1)/(1000*1000)+" ms");
		}
	}

	@Override
	protected Signature getSignatureInstance(String javaSignatureAlgorithm) {
		return token.getSignatureInstance(serial, javaSignatureAlgorithm);
	}

	@Override
	public void close() {
		// no need

	}

	
	
	@Override
	public List<DSSPrivateKeyEntry> getKeys() throws DSSException {
		throw new DSSException("ANF not implemented");
	}


	@Override
	public X509Certificate[] getSignCertificateChain() {
		return token.getSignCertificateChain(serial, alias);
	}

	@Override
	public String getSerial() {
		return serial;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getName() {
		return token.typeName();
	}

	@Override
	public ANFSignatureToken getAnfToken() {
		return token;
	}

	
}
