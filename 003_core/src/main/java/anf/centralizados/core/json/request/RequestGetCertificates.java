/*
 * Request with no alias, only the EncodeType and CertFormat to apply, together with userId and
 * pass, each copied as given.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.CertFormat;
import com.renmetia.centralizados.enums.EncodeType;

public class RequestGetCertificates extends SimpleRequest {

	public EncodeType encodeType;
	public CertFormat certFormat;

	public RequestGetCertificates() {
	}

	public RequestGetCertificates(String userId, String pass, EncodeType encodeType, CertFormat certFormat) {
		this.userId = userId;
		this.pass = pass;
		this.encodeType = encodeType;
		this.certFormat = certFormat;
	}

}
