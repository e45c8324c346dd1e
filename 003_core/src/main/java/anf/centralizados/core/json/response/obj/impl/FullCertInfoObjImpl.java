/*
 * Groups an alias, a hash string and a certificate array. The three are set independently, so
 * nothing here checks that the hash matches the certificates; the array is stored and returned by
 * reference.
 */
package anf.centralizados.core.json.response.obj.impl;

import anf.centralizados.core.json.response.obj.FullCertInfoObj;

import java.security.cert.X509Certificate;

public class FullCertInfoObjImpl implements FullCertInfoObj {

	private String alias;
	private String hash;
	private X509Certificate[] certs;

	public FullCertInfoObjImpl() {
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public void setHash(String hash) {
		this.hash = hash;
	}

	@Override
	public X509Certificate[] getCerts() {
		return certs;
	}

	@Override
	public void setCerts(X509Certificate[] certs) {
		this.certs = certs;
	}
}
