/*
 * Supplies timestamp tokens to DSS. Each call takes a TSU client from the controller for the
 * configured certificate chain and requests a token over the given digest. The token is parsed
 * with Bouncy Castle and validated, and the raw bytes are returned. Listed checked failures are
 * wrapped in DSSException, and the duration is logged whether the call succeeds or fails.
 */
package com.renmetia.cryptotoken.sign.verifier.sources;

import com.renmetia.timestamp.client.TSUClient;
import com.renmetia.timestamp.services.TSUController;
import com.renmetia.timestamp.services.TimeStampValidator;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.TimestampBinary;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Implementación de la fuente TSP que obtiene los sellos de tiempo a través de
 * un controlador de TSUs.
 */
public class ANFTSPSource implements TSPSource {
	private static final Logger log = LogManager.getLogger(ANFTSPSource.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the controller is not restored if an instance is deserialized.
	 */
	private transient TSUController controller;
	private X509Certificate[] chain;

	public ANFTSPSource(TSUController controller, X509Certificate[] chain) {
		this.controller = controller;
		this.chain = chain;
	}


	@Override
	public TimestampBinary getTimeStampResponse(DigestAlgorithm digestAlgorithm, byte[] digest) throws DSSException {
		double t1 = System.nanoTime();
		try {
			TSUClient client = controller.connectNextTSU(chain);
			// The algorithm is passed by its Java name, for example SHA-256 for
			// DigestAlgorithm.SHA256.
			byte[] tst = client.getTimeStampTokenEncoded(digestAlgorithm.getJavaName(), digest);
			// Parsing here means a response that is not a CMS SignedData timestamp token fails
			// before anything is returned.
			TimeStampToken token = new TimeStampToken(new CMSSignedData(tst));
			log.info("timestamp token time: {}", token.getTimeStampInfo().getGenTime());
			// If validation throws, no binary is returned to DSS.
			TimeStampValidator.validateTimeStamp(token);
			return new TimestampBinary(tst);
		} catch (TSPException | IOException | OperatorCreationException | CMSException e) {
			throw new DSSException(e);
		} finally {
			// Runs on success and on failure, so failed attempts are timed as well.
			log.info("timestamp in "+(System.nanoTime()-t1)/1000000+" ms");			
		}
	}
	
	private void waitASecond() {
		try {
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
