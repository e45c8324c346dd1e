/*
 * Writes a PKCS10Request to a file as PEM, the default when format is null, or as DER, creating
 * parent directories first. If the request or file is null, nothing happens. An unrecognised
 * format name writes nothing.
 */
package com.renmetia.cert.generator.pkcs10;

import com.renmetia.pkcs10.PKCS10Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public interface PKCS10Writer {

	public static void writePKCS10(PKCS10Request csr10, File p10File, String format) throws IOException {
		
		if(csr10!=null && p10File!=null) {
			
			// The canonical path is absolute, so a bare file name still has a parent directory to
			// create.
			p10File.getCanonicalFile().getParentFile().mkdirs();
			
			if(format==null) 
				format = "PEM";
	
			switch(format) {
	
				case "PEM":{
					// The encoding is re-parsed into BouncyCastle's request class so that
					// JcaPEMWriter can emit it as a PEM block.
					PKCS10CertificationRequest req = new PKCS10CertificationRequest(csr10.getEncoded());
					FileWriter writer = new FileWriter(p10File);
					// Closing the PEM writer also closes the wrapped FileWriter.
					try(JcaPEMWriter csrwriter = new JcaPEMWriter(writer)) {
						csrwriter.writeObject(req);
					}
				}break;
				case "DER":{
						
					try(OutputStream out = new FileOutputStream(p10File)){
						IOUtils.write(csr10.getEncoded(), out);
					}
	
				}break;
			}
		}
	
	}


}
