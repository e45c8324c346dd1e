/*
 * Computes the SHA-256 digest of a file by streaming it in fixed-size chunks. It returns the
 * 32-byte hash and logs how long the work took.
 */
package com.renmetia.autoupdate.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileDigest {
    
    private static final Logger log = LogManager.getLogger(FileDigest.class);

	public static byte[] hash(File file) throws IOException, NoSuchAlgorithmException {
        long t1 = System.nanoTime();
        try {
        	MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Reading in 20480-byte chunks keeps memory use the same for any file size.
            int bufferSize = 20480;
			byte [] buffer = new byte [bufferSize]; // Buffer for chunks read from file
            int sizeRead = -1;
            try (FileInputStream in = new FileInputStream(file)) {
                while ((sizeRead = in.read(buffer)) != -1) {
                    // Only the sizeRead bytes of each read are hashed, so a short final chunk does
                    // not include stale buffer bytes.
                    digest.update(buffer, 0, sizeRead);
                }
            }

            return digest.digest();
        }
        finally {
            // This runs on both success and failure. Dividing nanoseconds by 1e6 gives
            // milliseconds, so 2,500,000 ns is logged as 2.5.
            log.info("digest in {} file: {}", (System.nanoTime()-t1)/1e6, file);
        }
	}
}
