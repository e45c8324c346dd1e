/*
 * Defines a fixed catalogue of error outcomes, each constant carrying a three-digit string code
 * plus a short and a long text that callers read through getters; the values are set once in the
 * constructor and never change.
 */
package com.renmetia.ws.credential.json.enums;

public enum Errors {
    /**
     * Codes are strings, so leading zeros such as "001" survive; declaration order does not follow
     * code order, since "000" and "999" sit between "011" and "012", so ordinal() and values()
     * follow this listing.
     */
    HOST_ACCESS_URL_DENIED("001", "Host access url denied", ""),
	OID_AND_CERTIFICATE_SERIAL_NUMBER_NOT_MATCH("002",
			"Oid and certificate serial number not match", ""),
	CREDENTIOAL_HAS_ALREADY_BEEN_UPDATED("003",
			"There is not a credential with it serial number certificate", ""),
	THERE_IS_NOT_A_CREDENTIAL_WITH_IT_SERIAL_NUMBER_CERTIFICATE("004",
			"There is not a credential with it serial number certificate", ""),
	HOST_IP_ACCESS_DENIED("005", "Host ip access denied", ""),
	CREDENTIAL_WITH_SERIAL_CERT_NOT_FOUND("006",
			"Credential with serial cert not found", ""),
	/**
	 * The only constant here whose long description is filled in.
	 */
	COMPANY_WITH_OID_NOT_FOUND("007", "Company with oid not found",
			"A Company whit this oid was not found"),
	CREDENTIAL_MUST_BE_SETUP("008", "Credential must be setup", ""),
	MAC_ADDRESS_DENIED("009", "Mac address denied", ""),
	UPDATE_CREDENTIAL_SET_UP_FAIL("010", "Update credential set up fail", ""),
	SCHEDULE_NOT_ALLOWED("011", "Schedule not allowed", ""),
	NO_ERROR("000", "No error", ""),
	UNKNOW_ERROR("999", "Unknow error", ""),
	SUSPENDED_CREDENTIAL("012", "The credential is suspended",""),
	NEED_SMS_DOBLE_FACTOR_AUTH("013", "Need Sms Auth",""),
	FAIL_UPDATE_CREDENTIAL("014", "Credential not updated",""),
	FAIL_SEND_SMS("015", "SMS NOT SENDED",""),
	OUT_OF_CHECKING_TIME("016", "OUT OF VALID TIME FOR CHECK SMS CODE",""),
	REQUIRED_PARAM("017", "REQUIRED PARAM",""),
	MAX_OPERATIONS("018", "MAX OPERATIONS REACHED","");

	private String code;
	private String shortDescript;
	private String largeDescript;

	/**
	 * Enum constructors are implicitly private; each constant above supplies its three values
	 * here.
	 */
	private Errors(String code, String shortDescript, String largeDescript) {
		this.code = code;
		this.shortDescript = shortDescript;
		this.largeDescript = largeDescript;
	}

	public String getCode() {
		return code;
	}

	public String getShortDescript() {
		return shortDescript;
	}

	public String getLargeDescript() {
		return largeDescript;
	}

}
