/*
 * Adapts a certificate description into a token connection that signs with the device serial and
 * alias it carries. The constructor passes the certificate's token, device serial and alias to the
 * parent and leaves the PIN unset. sign is overridden so every signature goes through the token's
 * four-argument signData, with no PIN and no verification afterwards. The JCE signature name comes
 * from the key entry's encryption algorithm combined with the requested digest.
 */
package com.renmetia.cryptotoken.sign.token.impl;

import com.renmetia.cryptotoken.device.CertificateInfo;
import com.renmetia.cryptotoken.log.Logger;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.Signature;
import java.util.List;

public class SignatureTokenCertInfo extends SignatureTokenSerialAlias {
	
	
	private static final Logger log = Logger.getLogger(SignatureTokenCertInfo.class);

	public SignatureTokenCertInfo(CertificateInfo certInfo) {
		super(certInfo.getToken(), certInfo.getDeviceSerialNumber(), certInfo.getAlias());
	}
	
	@Override
	 public SignatureValue sign(ToBeSigned toBeSigned, DigestAlgorithm digestAlgorithm, DSSPrivateKeyEntry keyEntry) throws DSSException {

		EncryptionAlgorithm encryptionAlgorithm = keyEntry.getEncryptionAlgorithm();

		SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.getAlgorithm(encryptionAlgorithm, digestAlgorithm);

		// JavaDoc:  "SHA224withRSA", "SHA256withECDSA"
		String javaSignatureAlgorithm = signatureAlgorithm.getJCEId();

		log.info(new Object[] { "Signature algorithm : ",javaSignatureAlgorithm });
		
		try {
			byte[] signedData = token.signData(serial, alias, toBeSigned.getBytes(), signatureAlgorithm.getJCEId());

			SignatureValue value = new SignatureValue();
			value.setAlgorithm(signatureAlgorithm);
			value.setValue(signedData);

			return value;
		} catch (Exception e) {
			// Any failure from the token, checked or not, reaches callers only as a DSSException
			// wrapping the cause.
			throw new DSSException(e);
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

	
}
