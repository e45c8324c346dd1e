/*
 * Standalone request with its own userId and pass and a data list of string pairs.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.Tuple2;

import java.util.List;

public class RequestUpdateFullInfoCert {

	public String userId;
	public String pass;
	public List<Tuple2<String, String>> data;

	public RequestUpdateFullInfoCert() {
	}

	/**
	 * Sets only userId and pass; data stays null until assigned directly.
	 */
	public RequestUpdateFullInfoCert(String userId, String pass, String alias, String hash) {
		this.userId = userId;
		this.pass = pass;
	}

}
