/*
 * Request carrying certData with its EncodeType and CertFormat, plus url, appName, appVersion, ip
 * and computerSerialNumber strings. Neither constructor sets the inherited userId or pass, so
 * those stay null unless assigned.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.CertFormat;
import com.renmetia.centralizados.enums.EncodeType;

public class RequestSessionCertificate extends SimpleRequest {

	public String certData;
	public String url;
	public String appName;
	public String appVersion;
	public String ip;
	public String computerSerialNumber;
	public EncodeType encodeType;
	public CertFormat certFormat;

	public RequestSessionCertificate() {
	}

	/**
	 * Delegates with certData, encodeType and certFormat null, passing the five strings through in
	 * the same order.
	 */
	public RequestSessionCertificate(String url, String appName, String appVersion, String ip, String computerSerialNumber) {
		this(null, url, appName, appVersion, ip, computerSerialNumber, null, null);
	}

	public RequestSessionCertificate(String certData, String url, String appName, String appVersion, String ip, String computerSerialNumber, EncodeType encodeType, CertFormat certFormat) {
		this.certData = certData;
		this.url = url;
		this.appName = appName;
		this.appVersion = appVersion;
		this.ip = ip;
		this.computerSerialNumber = computerSerialNumber;
		this.encodeType = encodeType;
		this.certFormat = certFormat;
	}

}
