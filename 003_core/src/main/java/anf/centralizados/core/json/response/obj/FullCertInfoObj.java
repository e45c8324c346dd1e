/*
 * Contract for an alias and a hash string paired with an array of X509Certificate objects, each
 * readable and settable.
 */
package anf.centralizados.core.json.response.obj;

import java.security.cert.X509Certificate;

public interface FullCertInfoObj {
	public String getAlias();

	public void setAlias(String alias);

	public String getHash();

	public void setHash(String hash);
	
	public X509Certificate[] getCerts();
	
	public void setCerts(X509Certificate[] certs);
}
