/*
 * Request built on SealCredentialRequest that carries base64Data, pin, signAlgorithm and smsCode.
 */
package anf.centralizados.core.json.request;

public class RequestSignDataSeal extends SealCredentialRequest {

	public String base64Data;
	public String pin;
	public String signAlgorithm;
	public String smsCode;

	public RequestSignDataSeal() {
	}

	/**
	 * Delegates with data null; the full constructor stores its data argument in base64Data and
	 * never sets smsCode.
	 */
	public RequestSignDataSeal(String pass, String pin, String signAlgorithm) {
		this(pass, null, pin, signAlgorithm);
	}

	public RequestSignDataSeal(String pass, String data, String pin, String signAlgorithm) {
		this.pass = pass;
		this.base64Data = data;
		this.pin = pin;
		this.signAlgorithm = signAlgorithm;
	}

}
