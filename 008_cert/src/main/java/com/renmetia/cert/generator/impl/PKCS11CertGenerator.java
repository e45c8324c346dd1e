/*
 * Creates the key pair inside a hardware token picked by serial number, then gathers the request
 * and certificate it produces. createCert looks the token up through a manager of the configured
 * type. It prepares the subject, a subjectAltName attribute set, a random serial and a 90-day
 * validity, and has the token generate a request. It parses that request and writes it as PEM,
 * where a write failure is only logged. It then scans the token's certificates for one with the
 * same serial and returns it with the token's key store and a policy chosen by profile type,
 * wrapping any exception in CertGenerationException.
 */
package com.renmetia.cert.generator.impl;

import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.generator.CertGenerator;
import com.renmetia.cert.generator.exception.CertGenerationException;
import com.renmetia.cert.generator.pkcs10.PKCS10Writer;
import com.renmetia.cert.profile.APSealProfile;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.PSD2SealProfile;
import com.renmetia.cert.profile.SealProfile;
import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.TKManager;
import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.PKCS10RequestFactory;
import com.renmetia.pkcs10.impl.PKCS10CreatorV2;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class PKCS11CertGenerator implements CertGenerator {
	private static final Logger log = Logger.getLogger(PKCS11CertGenerator.class);
	private CertProfile profile;
	private File csr;
	private int defaultDaysExpiration = 90;
	private String signatureAlgorithm = "SHA256withRSA";
	/**
	 * Identifies the token both when it is looked up and when the request and key store are
	 * fetched.
	 */
	private String deviceSerialNumber;
	private ManagerType type;

	public PKCS11CertGenerator(final CertProfile profile, final File csr,final ManagerType type,
	final String deviceSerialNumber) {
		super();
		this.profile = profile;
		this.csr = csr;
		this.deviceSerialNumber = deviceSerialNumber;
		this.type = type;
	}

	@Override
	public CertGenerationResult createCert(final char[] ignore) throws CertGenerationException {
		CertGenerationResult result = null;
		try {
			ANFCryptoToken p11 = ANFControl.get().getInstance(type);
			TKManager token = p11.findTokenBySerialNumber(deviceSerialNumber);
			// Stops before any key generation when no token has the given serial number.
			if (token == null) {
				throw new CertGenerationException("ERR_DEVICE_SERIAL_NUMBER_NOT_FOUND");
			}
			X500Name subject = profile.createSubject();
			ASN1Sequence qcStatements = null;
			ASN1Set attributes = generateCSRAttributes(profile.getSubjectAltNames(), qcStatements);
			// The same serial goes into the token's request call and is later used to pick the
			// matching certificate from the token.
			BigInteger serial = new BigInteger(64, new Random(System.nanoTime()));
			Calendar cal = Calendar.getInstance();
			Date notBefore = cal.getTime();
			cal.add(Calendar.DAY_OF_YEAR, defaultDaysExpiration);
			Date notAfter = cal.getTime();

			int keySize = profile.getKeyLength();
			token.setPkcs10Creator(new PKCS10CreatorV2());
			byte[] p10 = p11.generateRequest(deviceSerialNumber, subject, serial, notBefore,
			notAfter, keySize, attributes, signatureAlgorithm);
			PKCS10Request pkcs10 = PKCS10RequestFactory.createNewPKCS10(p10);
			// A failed file write is only logged, so createCert can still return a result even
			// though no request file was written.
			try {
				PKCS10Writer.writePKCS10(pkcs10, csr, "PEM");
			} catch (Exception e) {
				log.error(e);
			}

			X509Certificate generatedCert = null;
			// Serials are compared as decimal strings; if none matches, generatedCert stays null
			// and the result carries a null certificate.
			LinkedList<X509Certificate> certificates = token.getCertificates();
			for (X509Certificate cert : certificates) {
				if (cert.getSerialNumber().toString().equals(serial.toString())) {
					generatedCert = cert;
					break;
				}
			}
			
			// The profile's own policy is the default and is replaced only for the three seal
			// profile types below.
			String policy = profile.getPolicyOid();
			
			// Checked first, so a profile that is both a PSD2SealProfile and a SealProfile gets
			// the PSD2 policy.
			if(profile instanceof PSD2SealProfile) {
				// The policy is the fixed prefix followed by the OID suffix of the matching
				// ProfilePolicy constant.
				policy = "1.3.6.1.4.1.18332." + ProfilePolicy.QSeal_PSD2_QSCD.getOid();
			} else if(profile instanceof SealProfile) {
				policy = "1.3.6.1.4.1.18332." + ProfilePolicy.QSeal_QSCD.getOid();
			} else if(profile instanceof APSealProfile) {
				policy = "1.3.6.1.4.1.18332." + ProfilePolicy.QSeal_AP_QSCD.getOid();
			}
			
			
			result = new CertDefaultResult(pkcs10, generatedCert,p11.getKeyStore(deviceSerialNumber), policy);
		} catch (Exception e) {
			throw new CertGenerationException(e);
		}
		return result;
	}

	/**
	 * Always adds a non-critical subjectAltName extension built from every list entry, and adds a
	 * QC statements extension only when one is supplied. A null list fails at size().
	 */
	private ASN1Set generateCSRAttributes(List<GeneralName> alternativeNames,
	ASN1Sequence qcStatements) throws IOException {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		Extension ext;
		GeneralName[] array = new GeneralName[alternativeNames.size()];
		GeneralNames generalNames = new GeneralNames(alternativeNames.toArray(array));
		ext = new Extension(Extension.subjectAlternativeName, false, generalNames.getEncoded());
		vector.add(ext);
		if (qcStatements != null) {
			ext = new Extension(Extension.qCStatements, false, qcStatements.getEncoded());
			vector.add(ext);
		}

		// The extensions are DER-encoded as a set in the order they were added.
		ASN1Set set = new DERSet(vector);
		return set;
	}
}
