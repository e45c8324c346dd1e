/*
 * Prepares the ASiC-with-XAdES service and document list for one signing run and computes the data
 * to be signed. The one-argument configure builds a new service from the owning signature's
 * certificate verifier and the params' timestamp source. The two-argument configure also wraps
 * each source file as a document. The service and toBeSigned fields hold this state, so one of
 * these methods must run before callers read either field.
 */
package com.renmetia.cryptotoken.sign.asic;

import com.renmetia.cryptotoken.sign.asic.params.AsicXadesSignatureParams;

import eu.europa.esig.dss.asic.xades.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.xades.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.ToBeSigned;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AsicXadesDataToSignService {
	AsicXadesSignatureImpl signImpl;
	ASiCWithXAdESService  service;
	List<DSSDocument> toBeSigned;
	
	public AsicXadesDataToSignService (AsicXadesSignatureImpl signImpl ) {
		this.signImpl = signImpl;
	}

	public ToBeSigned build(AsicXadesSignatureParams params, List<File> src) {
		ASiCWithXAdESSignatureParameters parameters = configure(params, src);
		return service.getDataToSign(toBeSigned, parameters);
	}

	public ASiCWithXAdESSignatureParameters configure(AsicXadesSignatureParams params, List<File> src) {
		var parameters = configure(params);
		
		// A new list is made on each call, so documents from an earlier call are dropped rather
		// than added to.
		toBeSigned = new ArrayList<>();
		toBeSigned.addAll(src.stream().map(FileDocument::new).toList());
		return parameters;
	}

	public ASiCWithXAdESSignatureParameters configure(AsicXadesSignatureParams params) {
		service = new ASiCWithXAdESService(signImpl.getCommonCertificateVerifier());
		
		service.setTspSource(params.getTspSource());

		var parameters = params.getParameters();
		return parameters;
	}
}
