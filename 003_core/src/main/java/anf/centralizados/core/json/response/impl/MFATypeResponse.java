/*
 * Response carrying an MFAType value and a created flag that defaults to true.
 */
package anf.centralizados.core.json.response.impl;

import com.renmetia.centralizados.enums.MFAType;

public class MFATypeResponse extends ResponseImpl {

	public MFAType type;
	public boolean created;
	
	public MFATypeResponse() {
		this.created = true;
	}

	
	
}
