package com.renmetia.pkcs11.provider.model;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Certificado guardado en el token: su objeto PKCS#11, CKA_LABEL, CKA_ID y la llave privada que le
 * corresponde, si se conoce.
 */
public class CertInfo {
	private Session session;
	private String label;
	private byte[] id;
	private long objectId;
	private X509Certificate cert;
	private JNAPrivateKey privateKey;

	public CertInfo(Session session, String label, byte[] id, long objectId, X509Certificate cert) {
		this.session = session;
		this.label = label;
		this.id = id;
		this.objectId = objectId;
		this.cert = cert;
	}

	public Session getSession() {
		return session;
	}

	public String getLabel() {
		return label;
	}

	public byte[] getId() {
		return id;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public void setCert(X509Certificate cert) {
		this.cert = cert;
	}

	public JNAPrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(JNAPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/** PKCS#11 no guarda fecha de creación: se toma el inicio de validez del certificado */
	public Date getDate() {
		return cert.getNotBefore();
	}

	public boolean isCa() {
		return cert.getBasicConstraints() != -1;
	}
}
