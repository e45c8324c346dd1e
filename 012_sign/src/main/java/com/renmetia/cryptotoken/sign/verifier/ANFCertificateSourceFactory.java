/*
 * Holds one lazily created trusted-certificate source and one TSL service certificate source as
 * static fields. Later calls return the same objects as the first call.
 */
package com.renmetia.cryptotoken.sign.verifier;

import com.renmetia.cryptotoken.sign.verifier.sources.ANFTrustedCertificateSource;
import com.renmetia.cryptotoken.sign.verifier.sources.tsl.ANFTSLServiceCertificateSource;

public class ANFCertificateSourceFactory {
	private static ANFTrustedCertificateSource trustedCertificateSource;
	private static ANFTSLServiceCertificateSource tslCertificateSource;
	/**
	 * The private constructor leaves only the static getters in use.
	 */
	private ANFCertificateSourceFactory() {
	}
	
	public static ANFTrustedCertificateSource getTrustedCertificateSource() {
		if(trustedCertificateSource==null) {
			trustedCertificateSource = new ANFTrustedCertificateSource();
		}
		return trustedCertificateSource;
	}
	
	
	public static ANFTSLServiceCertificateSource getTslCertificateSource() {
		if(tslCertificateSource==null) {
			tslCertificateSource=new ANFTSLServiceCertificateSource();
		}
		return tslCertificateSource;
	}


}
