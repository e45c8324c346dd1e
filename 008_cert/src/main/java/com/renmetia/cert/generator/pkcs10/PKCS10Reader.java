/*
 * Loads a PKCS#10 request from a file or stream, either by an explicit format name or by
 * detection. Every overload ends in the stream-and-format method, which reads all bytes first.
 * With no format it tries PEM and falls back to the raw bytes. Detected input is parsed as the new
 * request type first, then as the old one.
 */
package com.renmetia.cert.generator.pkcs10;

import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.PKCS10RequestFactory;
import com.renmetia.pkcs10.utils.PKCS10Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public interface PKCS10Reader {


	static PKCS10Request readPKCS10(File file) throws IOException {

		return readPKCS10(file, null);

	}

	static PKCS10Request readPKCS10(File file, String format) throws IOException {

		// The file is closed once its whole content has been read.
		try(FileInputStream input = new FileInputStream(file)) {

			return readPKCS10(input, format);

		}
	}

	static PKCS10Request readPKCS10(InputStream input) throws IOException {

		return readPKCS10(input, null);

	}


	static PKCS10Request readPKCS10(InputStream input, String format) throws IOException {

		byte [] content = IOUtils.toByteArray(input);

		if (format == null) {

			// The bytes are decoded with the platform charset only to look for a PEM block.
			try(PemReader pemReader = new PemReader(new StringReader(new String(content)))) {

				PemObject pemObject = pemReader.readPemObject();

				if(pemObject != null) {

					byte[] pkcs10 = pemObject.getContent();

					return loadCSRFromDER(pkcs10);
				}

				// readPemObject returned null, so no PEM block was found and the original bytes
				// are treated as DER.
				return loadCSRFromDER(content);

			}

		} else {

			// Format names are case-sensitive: only "DER" and "PEM" are accepted, and "der" would
			// raise ERR_INVALID_FORMAT.
			switch(format) {

			case "DER": {

				return PKCS10RequestFactory.createNewPKCS10(content);

			}

			case "PEM": {

				return PKCS10Utils.loadPKCS10(new String(content));

			}

			default: {

				throw new IOException("ERR_INVALID_FORMAT");

			}

			}

		}

	}


	/**
	 * Any exception from the new-format parser triggers a retry with the old-format parser, whose
	 * own failure reaches the caller.
	 */
	static PKCS10Request loadCSRFromDER(byte [] content) {
		try {

			return PKCS10RequestFactory.createNewPKCS10(content);

		} catch (Exception e1) {

			return PKCS10RequestFactory.createOldPKCS10(content);

		}

	}

}
