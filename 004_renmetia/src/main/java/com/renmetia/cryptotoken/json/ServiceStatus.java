/*
 * Describes a service status over a period together with its qualifier conditions; Lombok
 * generates the accessors and an empty constructor, and null fields are left out of the JSON.
 */
package com.renmetia.cryptotoken.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter @Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceStatus {

	private String status;
	private Date startDate;
	private Date endDate;
	
	private QualifierInfo qualifierInfo;
	
	private List<QualifierInfo> conditionsForQualifiers;
	
	public ServiceStatus(String status, Date startDate, Date endDate, List<QualifierInfo> conditionsForQualifiers) {
		this.status=status;
		this.startDate=startDate;
		this.endDate=endDate;
		this.conditionsForQualifiers=conditionsForQualifiers;
		// The first condition becomes the main qualifierInfo; an empty list gives a blank
		// QualifierInfo with every flag false, and a null list throws NullPointerException here.
		if (!conditionsForQualifiers.isEmpty()) {
			qualifierInfo=conditionsForQualifiers.get(0);
		} else {
			qualifierInfo=new QualifierInfo();
		}
	}
}
