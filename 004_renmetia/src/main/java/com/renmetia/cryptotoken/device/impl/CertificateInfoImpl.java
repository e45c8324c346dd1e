/*
 * Serializable holder behind CertificateInfo, filled once by its full constructor and then only
 * read through getters. The constructor derives the certificate serial string and the subject and
 * issuer DatosPersonales from the supplied X509Certificate. Jackson skips subject, issuer and the
 * token, and Java serialization skips the transient token, so a rebuilt copy may lack them.
 * getSubject and getIssuer rebuild those two from cert when needed, while getToken stays null.
 */
package com.renmetia.cryptotoken.device.impl;

import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.device.CertificateInfo;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.utils.DatosPersonales;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class CertificateInfoImpl implements CertificateInfo, Serializable {

	private static final long serialVersionUID = 1L;

	private ManagerType deviceType;
	private String deviceSerialNumber;
	private String alias;
	private String certSerialNumber;

	@JsonIgnore
	private DatosPersonales subject;
	@JsonIgnore
	private DatosPersonales issuer;

	private X509Certificate[] chain;
	private X509Certificate cert;
	private USB usb = null;
	private String storeName;
	
	@JsonIgnore
	private transient ANFCryptoToken instance;

	/**
	 * Leaves every field null; the lazy subject and issuer getters below cope with that.
	 */
	public CertificateInfoImpl() {
		super();
	}

	public CertificateInfoImpl(ManagerType type, USB usb, String name, String deviceSerialNumber, String alias, X509Certificate[] chain, X509Certificate cert, ANFCryptoToken ins) {
		super();

		this.instance = ins;
		this.deviceSerialNumber = deviceSerialNumber;
		this.alias = alias;
		this.chain = chain;
		this.cert = cert;
		this.deviceType = type;
		// cert must be non-null here: its BigInteger serial is stored as a decimal string, e.g.
		// serial 0x1F becomes "31".
		this.certSerialNumber = cert.getSerialNumber().toString();
		this.subject = new DatosPersonales(cert.getSubjectX500Principal());
		this.issuer = new DatosPersonales(cert.getIssuerX500Principal());
		this.usb = usb;
		this.storeName = name;
	}

	@Override
	public ManagerType getDeviceType() {
		return deviceType;
	}

	@Override
	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	@JsonIgnore
	@Override
	public DatosPersonales getSubject() {
		// Rebuilt on demand when the field is unset, e.g. after Jackson deserialization, which
		// ignores it; stays null if cert is also null.
		if (subject == null && cert != null) {
			subject = new DatosPersonales(cert.getSubjectX500Principal());
		}
		return subject;
	}

	@JsonIgnore
	@Override
	public DatosPersonales getIssuer() {
		// Same lazy rebuild as getSubject, from the issuer principal.
		if (issuer == null && cert != null) {
			issuer = new DatosPersonales(cert.getIssuerX500Principal());
		}
		return issuer;
	}

	@Override
	public X509Certificate getCert() {
		return cert;
	}

	@Override
	public USB getUSB() {
		return usb;
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@JsonIgnore
	@Override
	public ANFCryptoToken getToken() {
		return instance;
	}

	@Override
	public X509Certificate[] getChain() {
		return chain;
	}

	@Override
	public String toString() {
		return storeName + " alias:" + alias + " SN:" + certSerialNumber + " Cert:" + cert.getSubjectX500Principal();
	}

}
