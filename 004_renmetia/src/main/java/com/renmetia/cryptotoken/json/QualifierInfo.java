package com.renmetia.cryptotoken.json;

/**
 * Representation of the qualified information.
 * <p>
 * This contains qualifier information for a TSL, or for the status of a TSP in a TSL.
 *
 */
public class QualifierInfo {
	/**
	 * Flag that indicates if the certificate is not qualified.
	 */
	private boolean notQualified;
	/**
	 * Flag that indicates that a qucified certificate can be used, if it's managed by a QSCD, or qualified certificate
	 * managed by a QSCD.
	 */
	private boolean qCQSCDManagedOnBehalf;
	
	/**
	 * Flag that indicates that the conditions to be verified are chequed.
	 */
	private boolean conditionChequed;
	
	/**
	 * Each URI field is null until its setter is called. Nothing here keeps it in step with the
	 * boolean flags, which all start false.
	 */
	private String notQualifiedURI;
	
	private String qcQSCDManagedOnBehalfURI;
	
	private String qcStatementURI;
	
	private String qcForESigURI;
	
	private String qcForSealURI;
	
	
	
	public void setQcForSealURI(String qcForSealURI) {
		this.qcForSealURI = qcForSealURI;
	}
	
	public String getQcForSealURI() {
		return qcForSealURI;
	}

	public String getNotQualifiedURI() {
		return notQualifiedURI;
	}
	
	
	public void setNotQualifiedURI(String notQualifiedURI) {
		this.notQualifiedURI = notQualifiedURI;
	}
	
	
	public String getQcQSCDManagedOnBehalfURI() {
		return qcQSCDManagedOnBehalfURI;
	}
	
	
	public void setQcQSCDManagedOnBehalfURI(String qcQSCDManagedOnBehalfURI) {
		this.qcQSCDManagedOnBehalfURI = qcQSCDManagedOnBehalfURI;
	}
	
	
	public String getQcStatementURI() {
		return qcStatementURI;
	}
	
	
	public void setQcStatementURI(String qcStatementURI) {
		this.qcStatementURI = qcStatementURI;
	}
	
	
	public String getQcForESigURI() {
		return qcForESigURI;
	}
	
	
	public void setQcForESigURI(String qcForESigURI) {
		this.qcForESigURI = qcForESigURI;
	}
	
	
	public boolean isNotQualified() {
		return notQualified;
	}
	
	
	public void setNotQualified(boolean notQualified) {
		this.notQualified = notQualified;
	}
	
	
	/**
	 * The property name comes from this accessor pair. Renaming the pair changes the name that
	 * bean-based mappers read and write.
	 */
	public boolean isqCQSCDManagedOnBehalf() {
		return qCQSCDManagedOnBehalf;
	}
	
	
	public void setqCQSCDManagedOnBehalf(boolean qCQSCDManagedOnBehalf) {
		this.qCQSCDManagedOnBehalf = qCQSCDManagedOnBehalf;
	}
	
	
	/**
	 * The parameter name differs from the field, but the value is stored unchanged.
	 */
	public void setConditionChequed(boolean checkCondition) {
		this.conditionChequed=checkCondition;
	}
	
	public boolean isConditionChequed() {
		return conditionChequed;
	}
}
