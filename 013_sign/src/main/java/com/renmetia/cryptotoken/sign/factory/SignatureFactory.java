/*
 * Builds one signature implementation object per signature format. Every object receives the
 * factory's credentials controller and its trusted certificate source. The trusted source is
 * loaded lazily from the TSL certificate source factory on first use, unless one was set
 * beforehand. It is then cached for the factory's lifetime, so each later signature object shares
 * the same instance. Each creation method returns a new implementation object on every call. Only
 * the constructor choice decides where the credentials controller comes from.
 */
package com.renmetia.cryptotoken.sign.factory;

import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.sign.ARSignature;
import com.renmetia.cryptotoken.sign.AsicCadesSignature;
import com.renmetia.cryptotoken.sign.AsicXadesSignature;
import com.renmetia.cryptotoken.sign.CadesSignature;
import com.renmetia.cryptotoken.sign.PadesSignature;
import com.renmetia.cryptotoken.sign.SMimeSignature;
import com.renmetia.cryptotoken.sign.XadesSignature;
import com.renmetia.cryptotoken.sign.ar.ARSignatureImpl;
import com.renmetia.cryptotoken.sign.asic.AsicCadesSignatureImpl;
import com.renmetia.cryptotoken.sign.asic.AsicXadesSignatureImpl;
import com.renmetia.cryptotoken.sign.cades.CadesSignatureImpl;
import com.renmetia.cryptotoken.sign.pades.PadesSignatureImpl;
import com.renmetia.cryptotoken.sign.smime.SMimeSignatureImpl;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateSourceFactory;
import com.renmetia.cryptotoken.sign.xades.XMLDSigSignatureImpl;
import com.renmetia.cryptotoken.sign.xades.XadesSignatureImpl;

import eu.europa.esig.dss.spi.x509.CertificateSource;

public class SignatureFactory {

	private CredentialsController credentialsController;
	/**
	 * Package-private; null means the next getTrustedSource call loads it from
	 * ANFCertificateSourceFactory.
	 */
	CertificateSource trustedSource;

	public SignatureFactory (){
		// Takes the credentials controller held by the object returned from ANFControl.get().
		this.credentialsController = ANFControl.get().getCredentialsController();
	}

	public SignatureFactory (CredentialsController credentialsController){
		this.credentialsController = credentialsController;
	}
	
	public CadesSignature cadesSignature(){
		return new CadesSignatureImpl(credentialsController, getTrustedSource());
	}
	
	public XadesSignature xadesSignature(){
		return new XadesSignatureImpl(credentialsController, getTrustedSource());
	}
	
	/**
	 * Exposed through the XadesSignature type, but built from XMLDSigSignatureImpl.
	 */
	public XadesSignature xmldsigSignature(){
		return new XMLDSigSignatureImpl(credentialsController, getTrustedSource());
	}
	
	public PadesSignature padesSignature(){
		return new PadesSignatureImpl(credentialsController, getTrustedSource());
	}
	
	public AsicXadesSignature asicXadesSignature(){
		return new AsicXadesSignatureImpl(credentialsController, getTrustedSource());
	}
	
	public AsicCadesSignature asicCadesSignature(){
		return new AsicCadesSignatureImpl(credentialsController, getTrustedSource());
	}
	
	public ARSignature arSignature(){
		return new ARSignatureImpl(credentialsController, getTrustedSource());
	}
	
	public SMimeSignature smimeSignature(){
		return new SMimeSignatureImpl(credentialsController, getTrustedSource());
	}

	public CertificateSource getTrustedSource() {
		// Only the first call with a null field triggers the load; later calls reuse the cached
		// source.
		if(null == trustedSource){
			trustedSource = ANFCertificateSourceFactory.getTslCertificateSource();
		}
		return trustedSource;
	}

	/**
	 * Affects only signature objects created after the call, because each one receives the source
	 * at construction; passing null makes the next use reload from the TSL factory.
	 */
	public void setTrustedSource(CertificateSource trustedSource) {
		this.trustedSource = trustedSource;
	}
}
