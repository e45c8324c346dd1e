/*
 * Declares the operations of a time-stamp authority client: an estimate of the token size, a
 * message digest, and the DER-encoded token for an imprint, with or without a named digest
 * algorithm.
 */
package com.renmetia.timestamp.client;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.tsp.TSPException;

public interface TSAClient 
{
	
	int getTokenSizeEstimate();

	MessageDigest getMessageDigest() throws GeneralSecurityException;
	
	byte[] getTimeStampTokenEncoded(byte[] imprint) throws TSPException, IOException;
	
	byte[] getTimeStampTokenEncoded(String digestAlgorithm, byte[] imprint) throws TSPException, IOException;

	
}
