/*
 * Sends certificate requests to the remote service as JSON through the inherited
 * handleJsonRequest. Each upload method first renders the PKCS#10 request as PEM text, then wraps
 * it in a request object and posts it to a fixed path. Any failure during the post is turned into
 * CertRequestUploadException.
 */
package com.renmetia.cert.request.upload.client.impl;

import com.renmetia.cert.client.AbstractCertClient;
import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.ContactInfo;
import com.renmetia.cert.request.upload.client.CertUploadClient;
import com.renmetia.cert.request.upload.client.request.CSRInsertRequest;
import com.renmetia.cert.request.upload.client.request.CertUploadRequest;
import com.renmetia.cert.request.upload.client.response.CertUploadResponse;
import com.renmetia.cert.request.upload.exception.CertRequestUploadException;
import com.renmetia.pkcs10.PKCS10Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class DefaultCertUploadClient  extends AbstractCertClient implements CertUploadClient{

	public DefaultCertUploadClient(ClientConfig config) {
		super(config);
	}

	@Override
	public CertUploadResponse uploadSSL(String localizator, CertProfile profile, CertGenerationResult result, String statusUrl) throws CertRequestUploadException{
		

		
		
		CertUploadResponse response=new CertUploadResponse();
		
		
		// The CSR comes from the generation result, and the serial number is taken from the
		// self-signed certificate held in that same result.
		PKCS10Request csr=result.getPkcs10();
		String csrRequest=generatePKCS10RequestPEM(csr);
		BigInteger serialNumber=result.getSelfSignedCert().getSerialNumber();
		System.out.println(csrRequest);
		
		// BigInteger.toString gives decimal, so a serial of 255 is sent as "255". The policy also
		// comes from the generation result.
		CertUploadRequest request=new CertUploadRequest(localizator,result.getPolicy(),csrRequest,serialNumber.toString());
		request.setStatusUrl(statusUrl);
		
		try {
			// Any Throwable, whether from the call or from get(), is wrapped, so callers see only
			// CertRequestUploadException and never the empty initial response.
			response= handleJsonRequest("/ssl-request/upload", request, CertUploadResponse.class).get();
		}catch(Throwable e) {
			throw new CertRequestUploadException(e);
		}
		
		
		
		return response;
	}

	@Override
	public CertUploadResponse uploadCSR(String profile, ContactInfo contactInfo, PKCS10Request csr)throws CertRequestUploadException {
		CertUploadResponse response=new CertUploadResponse();
		String csrRequest=generatePKCS10RequestPEM(csr);
		
		
		// Unlike uploadSSL, this sends no localizator, serial or status URL; it sends the profile
		// name and contact info instead.
		CSRInsertRequest request=new CSRInsertRequest(csrRequest,profile,contactInfo);
		try {
			// Failures here are wrapped the same way as in uploadSSL, using the same exception and
			// code.
			response= handleJsonRequest("/csr-request", request, CertUploadResponse.class).get();
		}catch(Throwable e) {
			throw new CertRequestUploadException(e);
		}
		
		
		
		return response;
		
		
	}

	private String generatePKCS10RequestPEM(PKCS10Request csr) {
		ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
		// Closing the writer at the end of this block flushes the PEM text into the buffer, which
		// is why the buffer is read only after the try.
		try(PemWriter pemWriter=new PemWriter(new OutputStreamWriter(outputStream))){
			// The label produces BEGIN and END CERTIFICATE REQUEST lines around the Base64 of the
			// request's encoding.
			pemWriter.writeObject(new PemObject("CERTIFICATE REQUEST",csr.getEncoded()));
		}catch(IOException e) {
			// The IOException is wrapped in an unchecked exception, so neither upload method
			// declares it.
			throw new RuntimeException(e);
		}
		String csrRequest = new String(outputStream.toByteArray());
		return csrRequest;
	}
	
}
