/*
 * Converts files and streams to and from Base64 using the JavaMail encoder and decoder streams.
 * The file methods open the streams and hand them to the stream methods, which copy in blocks of
 * up to 10240 bytes and then close them. isEncodedStreamBase64 samples the start of a stream to
 * judge whether it already holds Base64 text.
 */
package com.renmetia.cryptotoken.sign.utils;

import com.renmetia.cryptotoken.log.Logger;
import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Base64 encoding and decoding of files and streams
 */
public final class FileBase64 {

	private static final Logger log = Logger.getLogger(FileBase64.class);

	public static void main(String[] args) throws Throwable {

		File sourceFile = new File("C:\\Users\\jdoe\\Downloads\\firmas\\src\\test2.rar");

		File encodedFile = new File(sourceFile.getParentFile().getCanonicalPath(), sourceFile.getName() + ".enc");

		File decodedFile = new File(sourceFile.getParentFile().getCanonicalPath(), sourceFile.getName() + ".dec");

		encodeFileBase64(sourceFile, encodedFile);

		decodeFileBase64(encodedFile, decodedFile);
	}

	public static void decodeFileBase64(File base64File, File decodedFile) throws FileNotFoundException, IOException {

		FileInputStream in = new FileInputStream(base64File.getCanonicalPath());

		FileOutputStream out = new FileOutputStream(decodedFile.getCanonicalPath());

		decodeStreamBase64(in, out);
	}

	public static void decodeStreamBase64(InputStream in, OutputStream out) throws IOException {

		BASE64DecoderStream decoder = new BASE64DecoderStream(in);

		int bufferSize = 10240;

		int read = 0;

		byte[] buf = new byte[bufferSize];

		// read returns -1 at end of input, which ends the loop, and each pass writes exactly the
		// bytes just decoded.
		while ((read = decoder.read(buf)) > 0) {
			byte[] temp = new byte[read];
			System.arraycopy(buf, 0, temp, 0, read);
			out.write(temp);
		}

		decoder.close();

		in.close();

		out.close();
	}

	/**
	 * Reads one block of at most 10240 bytes and accepts the stream only if every byte is a Base64
	 * character, padding, CR or LF. An empty stream reads -1, skips the check and returns true,
	 * and any error is logged and gives false.
	 */
	public static boolean isEncodedStreamBase64(InputStream in) throws IOException {
		try {
			int bufferSize = 10240;

			int read = 0;

			byte[] buf = new byte[bufferSize];

			in.mark(bufferSize);

			read = in.read(buf);

			if (in.markSupported()) {
				in.reset();
			}

			for (int i = 0; i < read; i++) {
				// Masking with 0xff turns a negative byte such as 0xC3 into 195, which matches no
				// allowed character.
				if (!isBase64Char(buf[i] & 0xff)) {
					return false;
				}
			}
		} catch (Throwable e) {
			log.error(e);
			return false;
		}
		return true;
	}

	private static boolean isBase64Char(int c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
				|| c == '+' || c == '/' || c == '=' || c == '\r' || c == '\n';
	}

	/* encoding section
	 */

	public static void encodeFileBase64(File sourceFile, File encodedFile) throws FileNotFoundException, IOException {

		FileInputStream in = new FileInputStream(sourceFile);

		FileOutputStream out = new FileOutputStream(encodedFile.getCanonicalPath());

		encodeStreamBase64(in, out);
	}

	public static void encodeStreamBase64(InputStream in, OutputStream out) throws IOException {

		BASE64EncoderStream encoder = new BASE64EncoderStream(out);

		int bufferSize = 10240;

		int read = 0;

		byte[] buf = new byte[bufferSize];

		while ((read = in.read(buf)) > 0) {
			byte[] temp = new byte[read];
			System.arraycopy(buf, 0, temp, 0, read);
			encoder.write(temp);
		}

		// Closing the encoder flushes the bytes it still buffers, so the encoded output is
		// complete only after this call.
		encoder.close();

		in.close();
	}

}
