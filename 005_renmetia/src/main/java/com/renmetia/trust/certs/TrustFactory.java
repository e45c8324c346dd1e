/*
 * Builds TLS contexts whose trust manager combines the JVM's default X509 trust manager with one
 * built from the keystore that CertResourceHandler returns, which can include extra certificates
 * passed by the caller. The combined ANFTrustManager is cached per factory instance and rebuilt
 * only when reload is true. configureTLS installs the resulting context as the process-wide
 * default for SSLContext and HttpsURLConnection.
 */
package com.renmetia.trust.certs;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrustFactory {
	
	private final Logger log = LogManager.getLogger(TrustFactory.class);
	
	/**
	 * Reused by every later getTrustManager call until a reload replaces it.
	 */
	private ANFTrustManager cached;
	
	private boolean trustAll = false;
	
	
	public TrustFactory() {
		super();
	}
	
	public TrustFactory(boolean trustAll) {
		super();
		this.trustAll = trustAll;
	}

	/**
	 * Installs the context globally, so every later connection that uses the default SSLContext or
	 * the default HttpsURLConnection socket factory picks it up.
	 */
	public void configureTLS() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException  {		
		CertResourceHandler.getHandler().setUseTrustedURL(true);
								
		SSLContext sslContext = getSSLContext();
		SSLContext.setDefault(sslContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
								        
    }
	
	public SSLContext getSSLContext(X509Certificate...others) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		return getSSLContext(false, others);		
	}

	/**
	 * A fresh SSLContext is made on each call, but the trust manager inside it may be the shared
	 * cached one; null key managers and random source leave those to provider defaults.
	 */
	public SSLContext getSSLContext(boolean reload, X509Certificate...others) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		SSLContext sslContext = SSLContext.getInstance("TLS");		
		sslContext.init(null, new TrustManager[] { getTrustManager(reload, others) }, null);		
		return sslContext;
	}
	
	public ANFTrustManager getTrustManager(X509Certificate...others) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		return getTrustManager(false, others);
	}
	
	public ANFTrustManager getTrustManager(boolean reload , X509Certificate...others) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
										
		
		// Without reload, the certificates in others are ignored once a manager exists: a first
		// call with certificate A then a call with B returns the manager built with A.
		if(this.cached == null || reload) {
			this.cached = new ANFTrustManager(this.trustAll, getDefaultTrustManager(), getANFTrustManager(others));
		}

		return this.cached;
	}
	
	public X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default trust store; the result is
		// null if no X509 manager is produced.
		trustManagerFactory.init((KeyStore) null);
		X509TrustManager defaultTm = null;
		for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
		    if (tm instanceof X509TrustManager) {
		        defaultTm = (X509TrustManager)tm;
		        break;
		    }
		}
		return defaultTm;
	}
	

	public X509TrustManager getANFTrustManager(X509Certificate...others) {
				
		X509TrustManager anfTm = null;
		try {
			// Any failure here is logged and swallowed, so null may be passed on to
			// ANFTrustManager.
			KeyStore anfTrustStore = CertResourceHandler.getHandler().getTrusStore(others);			
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(anfTrustStore);			
			for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
			    if (tm instanceof X509TrustManager) {
			        anfTm = (X509TrustManager)tm;
			        break;
			    }
			}
			
			
		}catch (Exception e) {
			log.error("no se pudo cargar el trust manager de anf", e);
		}
		
		return anfTm;
	}

	
	

}
