/*
 * Request naming an alias and choosing an EncodeType plus a CertChainFormat; the field is called
 * certFormat but is typed CertChainFormat, unlike in RequestGetCertificate.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.CertChainFormat;
import com.renmetia.centralizados.enums.EncodeType;

public class RequestGetCertificateChain extends SimpleRequest {
	public String alias;
	public EncodeType encodeType;
	public CertChainFormat certFormat;

	public RequestGetCertificateChain() {
	}

	public RequestGetCertificateChain(
			String userId, 
			String pass, 
			String alias, 
			EncodeType encodeType, 
			CertChainFormat certFormat
    ) {
		this.userId = userId;
		this.pass = pass;
		this.alias = alias;
		this.encodeType = encodeType;
		this.certFormat = certFormat;
	}

}
