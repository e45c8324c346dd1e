package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import com.renmetia.oauth.json.BasicResponse;

import java.util.List;

/**
 * Respuesta ("response") de /tsl/validate/certby: certificados en base64 DER.
 */
public class GetCertificateByResp extends BasicResponse {

	private List<String> certList;

	public List<String> getCertList() {
		return certList;
	}
}
