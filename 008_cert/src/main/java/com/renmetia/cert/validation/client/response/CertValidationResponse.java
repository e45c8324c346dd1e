/*
 * Reply from certificate validation, carrying the list of messages that the service returned. The
 * list is null until it is set.
 */
package com.renmetia.cert.validation.client.response;

import com.renmetia.oauth.json.BasicResponse;

import java.util.List;

public class CertValidationResponse extends BasicResponse{

	private List<CertValidationMessage> messages;

	public void setMessages(List<CertValidationMessage> messages) {
		this.messages = messages;
	}

	public List<CertValidationMessage> getMessages() {
		return messages;
	}
	
}
