package com.renmetia.cryptotoken.config;

/**
 * Filled from devices.json by field setters. getType must hold a DvcType name for Confis.getDevice
 * to find the entry.
 */
public class Device {

	private String type;
	private String manufacturerPin;
	private String soDefaultPin;
	private String soManufacturerPin;
	private String label;
	private String labelManufacurer;
	private String iniFile;
	

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param manufacturerPin the manufacturerPin to set
	 */
	public void setManufacturerPin(String manufacturerPin) {
		this.manufacturerPin = manufacturerPin;
	}

	/**
	 * @param soDefaultPin the soDefaultPin to set
	 */
	public void setSoDefaultPin(String soDefaultPin) {
		this.soDefaultPin = soDefaultPin;
	}

	/**
	 * @param soManufacturerPin the soManufacturerPin to set
	 */
	public void setSoManufacturerPin(String soManufacturerPin) {
		this.soManufacturerPin = soManufacturerPin;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param labelManufacurer the labelManufacurer to set
	 */
	public void setLabelManufacurer(String labelManufacurer) {
		this.labelManufacurer = labelManufacurer;
	}

	/**
	 * @param iniFile the iniFile to set
	 */
	public void setIniFile(String iniFile) {
		this.iniFile = iniFile;
	}


	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}


	/**
	 * @return the manufacturerPin
	 */
	public String getManufacturerPin() {
		return manufacturerPin;
	}


	/**
	 * @return the soDefaultPin
	 */
	public String getSoDefaultPin() {
		return soDefaultPin;
	}


	/**
	 * @return the soManufacturerPin
	 */
	public String getSoManufacturerPin() {
		return soManufacturerPin;
	}


	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}


	/**
	 * @return the labelManufacurer
	 */
	public String getLabelManufacurer() {
		return labelManufacurer;
	}


	/**
	 * @return the iniFile
	 */
	public String getIniFile() {
		return iniFile;
	}

	
	/**
	 * Prints only type and label. The pin fields are left out.
	 */
	public String toString() {
		return type+" "+label;
	}

}
