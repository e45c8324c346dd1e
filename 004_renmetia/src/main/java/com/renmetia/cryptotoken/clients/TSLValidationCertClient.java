/*
 * Sends an X.509 certificate chain to a remote validation service and returns the parsed
 * TSLCertificateValidation result. The chain is hex-encoded certificate by certificate, wrapped
 * with the current time in a request object, and posted as JSON through the inherited
 * handleJsonRequest of the shared base client. A main method runs this once against a chain read
 * from a PKCS#7 file and logs the result as JSON.
 */
package com.renmetia.cryptotoken.clients;

import com.renmetia.cryptotoken.filecert.FileCertUtils;
import com.renmetia.cryptotoken.json.TSLCertificateValidation;
import com.renmetia.cryptotoken.json.TSLCertificateValidationRequest;
import com.renmetia.oauth.json.JSONFactory;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

public class TSLValidationCertClient extends com.renmetia.oauth.client.AbstractClient{
	
	private static final Logger log = LogManager.getLogger(TSLValidationCertClient.class);
	
	
	public static void main(String args[]) throws Exception{
		X509Certificate[] chain = null;
		
		chain = FileCertUtils.getCertificatesP7B(new File("C:\\Users\\testuser\\Downloads\\2024","tsu-sl.p7b"));

		String url = "http://localhost:8081";
		// Overwrites the local address above, so requests go to this service.
		url = "https://validation-service.example";
		TSLValidationCertClient client = new TSLValidationCertClient(url, 500000);
		TSLCertificateValidation validation = client.validateSignCertificateChain(chain);
		
		if(log.isInfoEnabled()) {
			log.info(JSONFactory.buildJSON(validation));
		}
	}
	

	public TSLValidationCertClient(String url, int timeout) {
		super(url, timeout);
	}
	


	/**
	 * Verifica una cadena de certificados de validación del estado del certificado.
	 * @param chain. Cadena de certificados.
	 * @return Objeto con la información relacionada con la validación de la información.
	 * @throws IOException
	 * @throws CertificateEncodingException
	 */
	public TSLCertificateValidation validateSignCertificateChain(X509Certificate[] chain ) throws IOException, CertificateEncodingException{

		List<String> certChain = new ArrayList();
		// Each certificate's DER bytes become a lowercase hex string, kept in chain order; a null
		// chain throws NullPointerException here and an empty one sends an empty list.
		for(int i=0;i<chain.length;i++) {
			certChain.add(new String(Hex.encode(chain[i].getEncoded())));
		}
		
		
		// The request is stamped with the moment of the call, not a caller-supplied time.
		TSLCertificateValidationRequest request = new TSLCertificateValidationRequest(certChain, new Date());
		
		
		// The relative path is resolved by the base client against the URL given at construction.
		return handleJsonRequest("/validate/tsl/cert",request, TSLCertificateValidation.class).get();
	}

	
	
	
	
}
