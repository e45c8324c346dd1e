/*
 * Extends the time-stamp client so it returns parsed BouncyCastle tokens and exposes four string
 * values taken from the last token read.
 */
package com.renmetia.timestamp.client;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

public interface TSUClient extends TSAClient
{


	TimeStampToken getTimeStampToken(String digestAlgorithm, byte[] imprint) throws TSPException;

	TimeStampToken getTimeStampToken(byte[] imprint) throws TSPException;

	String getHashAnterior();

	String getHashActual();

	String getHashSiguiente();

	String getNrTransaccion();


}
