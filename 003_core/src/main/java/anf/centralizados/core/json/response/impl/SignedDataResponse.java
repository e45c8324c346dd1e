/*
 * ResponseImpl subclass that adds a signedData string, with a constructor that fills it along with
 * the inherited error id and success flag.
 */
package anf.centralizados.core.json.response.impl;

public class SignedDataResponse extends ResponseImpl {
	
	private String signedData;
	
	public SignedDataResponse() {}
	
	public SignedDataResponse(final String signedData,final String error,final boolean success) {
		this.signedData = signedData;
		this.setErrorId(error);
		this.setSuccess(success);
	}

	public String getSignedData() {
		return signedData;
	}

	public void setSignedData(String signedData) {
		this.signedData = signedData;
	}

}
