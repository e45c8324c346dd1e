/*
 * Command-line check that reads a hex-encoded PKCS#10 request from a fixed relative path, parses
 * it, and prints the class, OID and parsed value of each extension in it.
 */
package com.renmetia.cryptotoken;

import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.PKCS10RequestFactory;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.util.encoders.Hex;

public class TestCSRExtensions
{
	public static void main(String[] args) throws Throwable
	{
		File csrFile = new File("../ANFPKCS10/csr.txt");
		byte[] csrB = IOUtils.toByteArray(new FileInputStream(csrFile));
		// The file must hold hex text, not raw DER; after decoding, csrB holds the binary request
		// that the factory parses.
		csrB = Hex.decode(csrB);
		PKCS10Request request = PKCS10RequestFactory.createPKCS10(csrB);
		Extensions csrExtensions = request.getExtensions();
		// A request without extensions prints only the final blank line.
		if( csrExtensions != null )
		{
			ASN1ObjectIdentifier[] extensionOIDs = csrExtensions.getExtensionOIDs();
			for(ASN1ObjectIdentifier oid : extensionOIDs)
			{
				Extension ext = csrExtensions.getExtension(oid);
				ASN1OctetString extnValue = ext.getExtnValue();
				// extnValue wraps the extension's DER encoding, so its octets are parsed a second
				// time to get the inner ASN.1 structure that gets printed.
				ASN1Primitive obj = ASN1Primitive.fromByteArray(extnValue.getOctets());
				System.out.println(obj.getClass()+" "+oid+" "+obj);
			}
		}
		System.out.println();
	}
}
