/*
 * Pulls newly issued certificates from the download server and writes them into a key store, one
 * alias at a time. For each alias the stored chain is read, and the download client looks up
 * certificates by the public-key hash of a certificate from that chain. Whatever comes back is
 * sorted and imported by importar under the same alias. The entry points differ only in the store
 * they use: a token picked by ManagerType, an already opened token with a known serial, or a PFX
 * file opened with a password. The tk field is set only by the ManagerType constructor and is read
 * by recibir(int).
 */
package com.renmetia.cryptotoken.download;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.ManagerType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class IssuedCertificateDownloader {

	private static final Logger log = Logger.getLogger(IssuedCertificateDownloader.class);
	
	ANFCryptoToken tk;

	private IssuedCertDownloadClient downloadClient;

	public IssuedCertificateDownloader() {
		downloadClient = new IssuedCertDownloadClient();
	}


	public static void main(String[] args) throws Throwable {
		File file = new File("503949362134-7651266.pfx");
		char[] pass = "12341234".toCharArray();
		new IssuedCertificateDownloader().recibirToPFX(file, pass);
	}

	/**
	 * Opens the token manager for the given type and runs the download-and-import pass on the
	 * token at index token. Types other than the five listed do nothing, and any exception is
	 * logged rather than thrown.
	 */
	public IssuedCertificateDownloader(ManagerType type, int token) throws Throwable {
		downloadClient = new IssuedCertDownloadClient();
		try {
			switch (type) {
			case SMI:
				tk = ANFControl.get().getInstance(ManagerType.SMI);
				recibir(token);
				break;
			case P11_VAULT:
				tk = ANFControl.get().getInstance(ManagerType.P11_VAULT);
				recibir(token);
				break;
			case P11_ANF:
			case P11_BIT4ID:
			case PLUGSIGN:
				tk = ANFControl.get().getInstance(type);
				recibir(token);
			default:
			}
		}catch (Exception ex) {
			log.error(ex);
		}

	}

	public void recibir(int token) throws Exception {
		Enumeration<String> listAlias;

		// The index is resolved to a serial first because every token call below is keyed by
		// serial and alias.
		String serial = tk.getSerialNumberToken(token);
		listAlias = tk.getAlias(serial);
		String alias="61760";
		while (listAlias.hasMoreElements()) {
			alias = listAlias.nextElement();
			tk.getCertificateChain(serial, alias);
			X509Certificate[] certs = null;
			certs=recibir(tk, serial, alias);
			// Aliases for which nothing was downloaded are left untouched.
			if (certs !=null ) {
				importar(tk,serial, alias, certs);
			}
		}
	}
	
	public int recibirToSTonServer(ANFCryptoToken st, String serial , char[] pin) throws NOPINException, Exception {
		Enumeration<String> listAlias;


		listAlias = st.getAlias(serial);
		int c=0;
		while (listAlias.hasMoreElements()) {
			String alias = listAlias.nextElement();
			X509Certificate[] chain = st.getCertificateChain(serial, alias);
			// getFinalCert returns the index of one certificate in the chain, or -1, which skips
			// the alias. Only that certificate is sent, so its public key is the one looked up.
			int cert = CertUtils.getFinalCert(chain);
			if (cert!=-1) {
 				log.info("Descargando certificados asociados al alias " + alias);
				X509Certificate[] certs = null;
				certs=downloadClient.downloadIssued( new X509Certificate[] {chain[cert]});
				if (certs !=null ) {
					// The count includes only aliases whose import returned true.
					if (importar(st,serial, alias, certs))
						c++;
				}
			}
		}
		return c;
	}

	public int recibirToPFX(File pfx, char[] pass ) {
		ANFCryptoToken anf;
		Enumeration<String> listAlias;

		log.info("recibiendo a PFX " + pfx.getName());
		// The PFX is opened with its password and then read as token index 0.
		anf=ANFControl.get().getInstancePFX(pfx,pass);
		String serial = anf.getSerialNumberToken(0);
		listAlias = anf.getAlias(serial);
		int c=0;
		while (listAlias.hasMoreElements()) {
			String alias = listAlias.nextElement();
			log.info("cargando cadena de certificados con alias " + alias);

			X509Certificate[] chain = anf.getCertificateChain(serial, alias);
			if (chain!=null) {
				log.info("cadena de certificados en PFX de tamano " + chain.length);
				log.info("Descargando certificados asociados al alias " + alias);

				// Unlike recibirToSTonServer, this passes the whole chain, so the lookup uses the
				// first certificate as stored in the PFX.
				X509Certificate[] certs = downloadClient.downloadIssued(chain);
				if (certs !=null ) {
					log.info("se descargo una cadena de "+certs.length+ " certificados, importando en alias "+alias);
					if (importar(anf,serial, alias, certs))
						c++;
				} else {
					log.info("no se descargaron certificados ");
				}
			}
		}
		return c;
	}


	/**
	 * Returns null both when nothing was issued and when reading the chain or downloading fails,
	 * since errors here are only logged.
	 */
	public X509Certificate[] recibir(ANFCryptoToken tk, String serial, String alias) {
		try {
			X509Certificate[] cert = tk.getCertificateChain(serial, alias);
			return downloadClient.downloadIssued(cert);
		} catch (Exception ex) {
			log.error(ex);
		}
		return null;
	}


	/**
	 * Logs and returns null if the file cannot be opened or read.
	 */
	public static byte[] readFile(File file) {
		FileInputStream in;
		try {
			in = new FileInputStream(file);
			byte[] arr = new byte[(int) file.length()];
			in.read(arr);
			in.close();
			return arr;

		} catch (FileNotFoundException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		}
		return null;
	}

	public static void writeFile(byte[] arr, File file) {
		FileOutputStream f;
		try {
			f = new FileOutputStream(file);
			f.write(arr);
			f.close();
		} catch (FileNotFoundException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		}
	}

	private static boolean recibirImportar(ANFCryptoToken tk, String serial,
			InputStream pkcs7Response, String alias) {
		try {
			X509Certificate[] chain = CertUtils.getCertificates(pkcs7Response);


			return importar(tk,serial, alias, chain);
		} catch (Exception ex) {
			log.error(ex);
		}
		return false;
	}



	public static boolean importar(ANFCryptoToken tk, String serial, String alias, X509Certificate[] chain) {
		try {
			// Any failure in sorting or importing is logged and reported as false; callers use the
			// boolean to count successful imports.
			X509Certificate[] sortChain = CertUtils.sortChain(chain);
			log.info("importando certificados al almacen de llaves con alias " + alias);
			log.info("cadena de certificados a importar:");
			for (int i = 0; i < sortChain.length; i++) {
				log.info("importando chain["+i+"]="+sortChain[i].getSubjectX500Principal());
			}

			tk.importCertificate(serial,alias, sortChain);
			log.info("cadena de certificados importada exitosamente");
			return true;
		} catch (Exception e) {
			log.error(e);
		}
		return false;

	}


	/**
	 * Sets the JVM-wide proxy properties for each non-null argument, always marks http.proxySet,
	 * and installs a default Authenticator that answers authentication challenges with authUser
	 * and authPassword. The change affects all later URL connections in the process, including
	 * those of the download client.
	 */
	public static void setProxy(String proxyHost, String portNumber, String socksProxyHost, String socksPortNumber, final String authUser, final String authPassword ){
		if (socksProxyHost!=null)
			System.setProperty("socksProxyHost", socksProxyHost);
		if (socksPortNumber!=null)
			System.setProperty("socksProxyPort", socksPortNumber);
		if (proxyHost!=null)
			System.getProperties().put("http.proxyHost", proxyHost);
		if (portNumber!=null)
			System.getProperties().put("http.proxyPort", portNumber);
		if (authUser!=null)
			System.setProperty("http.proxyUser", authUser);   
		if (authPassword!=null)
			System.setProperty("http.proxyPassword", authPassword);   
		System.getProperties().put("http.proxySet", "true");

		Authenticator.setDefault(new Authenticator() {
			@Override
	        protected PasswordAuthentication getPasswordAuthentication() {
	    		return new PasswordAuthentication(authUser, authPassword.toCharArray());
	        }
	    });
	}

}
