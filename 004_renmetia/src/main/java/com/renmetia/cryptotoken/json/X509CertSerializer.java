/*
 * Jackson serializer that writes an X509Certificate as one JSON string holding its encoded bytes
 * in standard Base64.
 */
package com.renmetia.cryptotoken.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class X509CertSerializer extends StdSerializer<X509Certificate> {

	
	private static final long serialVersionUID = 1L;

	public X509CertSerializer(Class<X509Certificate> t) {
		super(t);
	}
	
	
	
	@Override
	public void serialize(X509Certificate value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		try {
			gen.writeString(Base64.getEncoder().encodeToString(value.getEncoded()));
		} catch (CertificateEncodingException | IOException e) {
			// Encoding errors are wrapped in IOException, the only checked exception serialize
			// declares.
			throw new IOException(e);
		}
		
	}

}
