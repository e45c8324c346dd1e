/*
 * Mutable holder for values from a certificate's QC statements. Compliance is a boolean, the other
 * items are kept as strings, and PSD2 details sit in an optional QcPSD2Info.
 */
package com.renmetia.cryptotoken.oid;

public class QcStatementsInfo {

	private boolean qcCompliance;
	private String qcRetentionPeriod;
	private String qcBase;
	private String qcExp;
	private String qcSSCD;
	private String money;
	/**
	 * The constructor leaves this unset, so getPsd2Info returns null until setPsd2Info has been
	 * called.
	 */
	private QcPSD2Info psd2Info;
	
	
	public QcStatementsInfo(boolean qcCompliance, String qcRetentionPeriod, String qcBase, String qcExp,
			String qcSSCD, String money) {
		super();
		this.qcCompliance = qcCompliance;
		this.qcRetentionPeriod = qcRetentionPeriod;
		this.qcBase = qcBase;
		this.qcExp = qcExp;
		this.qcSSCD = qcSSCD;
		this.money = money;
	}
	
	
	public boolean isQcCompliance() {
		return qcCompliance;
	}
	public void setQcCompliance(boolean qcCompliance) {
		this.qcCompliance = qcCompliance;
	}
	public String getQcRetentionPeriod() {
		return qcRetentionPeriod;
	}
	public void setQcRetentionPeriod(String qcRetentionPeriod) {
		this.qcRetentionPeriod = qcRetentionPeriod;
	}
	public String getQcBase() {
		return qcBase;
	}
	public void setQcBase(String qcBase) {
		this.qcBase = qcBase;
	}
	public String getQcExp() {
		return qcExp;
	}
	public void setQcExp(String qcExp) {
		this.qcExp = qcExp;
	}
	public String getQcSSCD() {
		return qcSSCD;
	}
	public void setQcSSCD(String qcSSCD) {
		this.qcSSCD = qcSSCD;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public String getMoney() {
		return money;
	}


	public void setPsd2Info(QcPSD2Info psd2Info) {
		this.psd2Info = psd2Info;
	}


	public QcPSD2Info getPsd2Info() {
		return psd2Info;
	}
	
	
}
