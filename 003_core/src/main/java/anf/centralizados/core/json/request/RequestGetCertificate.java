/*
 * Request selecting one alias and giving the EncodeType and CertFormat to use for it; the empty
 * constructor leaves both enums null.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.CertFormat;
import com.renmetia.centralizados.enums.EncodeType;

public class RequestGetCertificate extends SimpleRequest {

	public String alias;
	public EncodeType encodeType;
	public CertFormat certFormat;

	public RequestGetCertificate() {
	}

	public RequestGetCertificate(String userId, String pass, String alias, EncodeType encodeType, CertFormat certFormat) {
		this.userId = userId;
		this.pass = pass;
		this.alias = alias;
		this.encodeType = encodeType;
		this.certFormat = certFormat;
	}

}
