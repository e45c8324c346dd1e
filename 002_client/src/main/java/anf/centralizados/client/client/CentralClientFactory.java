/*
 * Chooses a CentralClient implementation from the credential string alone. A password of 100 or
 * more characters is treated as a ready-made token; anything shorter, or null, goes to the
 * password client, and the URL-only overload builds a certificate client.
 */
package anf.centralizados.client.client;

import anf.centralizados.client.client.impl.CentralClientCertificateImpl;
import anf.centralizados.client.client.impl.CentralClientPassImpl;
import anf.centralizados.client.client.impl.CentralClientTokenImpl;

public class CentralClientFactory {

	public static CentralClient createClient(final String user, final String pass, final String url) {
		
		CentralClient client = null;
		
		// Example: a 120-character value builds a token client, a 12-character value builds a
		// password client, and null also falls to the password client, which receives null as its
		// password.
		if (pass != null && pass.length() >= 100) {
			client = new CentralClientTokenImpl(user, pass, url);
		} else {
			client = new CentralClientPassImpl(user, pass, url);
		}
		
		return client;
	}
	
	public static CentralClient createClient(String host, int port) {
		return new CentralClientCertificateImpl(host, port);
	}
	
	public static CentralClient createClient(String url) {
		return new CentralClientCertificateImpl(url);
	}


}
