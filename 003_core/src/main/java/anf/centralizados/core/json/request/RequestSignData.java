/*
 * Extends PinRequest, so pin is inherited, and adds data, alias, signAlgorithm, an EncodeType and
 * smsCode.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.EncodeType;

public class RequestSignData extends PinRequest {

	public String data;
	public String alias;
	public String signAlgorithm;
	public EncodeType encodeType;
	/**
	 * No constructor assigns smsCode; it stays null unless set directly.
	 */
	public String smsCode;

	public RequestSignData() {
	}

	/**
	 * Delegates with data and encodeType null; here pin follows pass, while in the full form it
	 * follows data.
	 */
	public RequestSignData(String userId, String pass, String pin, String alias, String signAlgorithm) {
		this(userId, pass, null, pin, alias, signAlgorithm, null);
	}

	public RequestSignData(String userId, String pass, String data, String pin, String alias, String signAlgorithm, EncodeType encodeType) {
		this.userId = userId;
		this.pass = pass;
		this.data = data;
		this.pin = pin;
		this.alias = alias;
		this.signAlgorithm = signAlgorithm;
		this.encodeType = encodeType;
	}

}
