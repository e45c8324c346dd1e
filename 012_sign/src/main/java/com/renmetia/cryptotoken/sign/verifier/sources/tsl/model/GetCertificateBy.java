/*
 * Describes one certificate lookup as a bean. The method field names the criterion, and each typed
 * constructor fills only the field that criterion needs, leaving the rest null. Binary inputs
 * (public key, SKI, issuer name and digest value) are stored as Base64, so the object holds only
 * strings plus a CertIdentifier. The no-argument constructor and the setters let a mapper fill it
 * from text.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.spi.x509.SignerIdentifier;

import java.security.PublicKey;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

public class GetCertificateBy {

	private String method;
	private String ski;
	private String digest;
	private String digestAlgorithm;
	private CertIdentifier identifier;
	private String publicKey;
	private String issuerName;

	public GetCertificateBy() {
	}

	/**
	 * Method "identifier": the issuer, serial number and SKI travel together inside one
	 * CertIdentifier.
	 */
	public GetCertificateBy(SignerIdentifier id) { // NOSONAR
		this.method = "identifier";
		this.identifier = new CertIdentifier( id );
	}

	/**
	 * Method "digest" is the only case that fills two fields: the Base64 of the raw digest value
	 * and the algorithm's name.
	 */
	public GetCertificateBy(Digest digestObject) { // NOSONAR
		this.method = "digest";
		this.digest = Base64.getEncoder().encodeToString( digestObject.getValue() );
		this.digestAlgorithm = digestObject.getAlgorithm().getName();
	}

	/**
	 * Method "key": the field holds the Base64 of the key's encoded form.
	 */
	public GetCertificateBy(PublicKey key) { // NOSONAR
		this.method = "key";
		this.publicKey = Base64.getEncoder().encodeToString( key.getEncoded() );
	}

	public GetCertificateBy(byte[] skiBytes) { // NOSONAR
		this.method = "ski";
		this.ski = Base64.getEncoder().encodeToString( skiBytes );
	}

	public GetCertificateBy(X500Principal principal) { // NOSONAR
		this.method = "issuerName";
		this.issuerName = Base64.getEncoder().encodeToString( principal.getEncoded() );
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getSki() {
		return ski;
	}

	public void setSki(String ski) {
		this.ski = ski;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public CertIdentifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(CertIdentifier identifier) {
		this.identifier = identifier;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

}
