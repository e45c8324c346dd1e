/*
 * Supplies the shared state and defaults for token classes. The constructor looks up the Device
 * entry for the given DvcType in the Confis configuration and copies its PINs, labels and ini file
 * name. Subclasses set serialNumber and slot, and may also pass a card and an ATR object. The
 * getters expose the configured values, while the serial number and initialisation checks have
 * placeholder defaults that subclasses override.
 */
package com.renmetia.cryptotoken.tkmanager.token;

import com.renmetia.cryptotoken.config.AtrObject;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.config.Device;
import com.renmetia.cryptotoken.config.DvcType;
import com.renmetia.cryptotoken.log.Logger;
import jnasmartcardio.Smartcardio.JnaCard;
import jnasmartcardio.Smartcardio.JnaCardChannel;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;

import java.io.IOException;

/**
 * @see ANFToken
 *
 */
@SuppressWarnings("unused")
public abstract class ANFTokenAbstract implements ANFToken {

	private static final Logger log = Logger.getLogger(ANFTokenAbstract.class);

	protected static final String XML_FILENAME = "ATRList.xml";
	protected static final String protocol = "*";

	// Objeto Card, se construira un cardChannel para el resto
	// de operaciones
	protected JnaCard card;
	// El card channel se creara llamando al metodo del objeto
	// Card: card.getBasicChannel()
	protected JnaCardChannel cardChannel;
	/**
	 * Filled in by subclass constructors; this class itself never assigns it.
	 */
	protected String serialNumber;
	/**
	 * Set only from the constructor's atrObj argument, so it is null when a subclass passes none,
	 * as the PKCS#11-info constructors do.
	 */
	protected AtrObject atr;
	/**
	 * Left at 0 unless a subclass assigns it.
	 */
	protected long slot;

	private String PINManufacturer;
	private String PINSODefault;
	private String PINSOManufacturer;
	private String labelToken;
	private String labelTokenManufacturer;
	private String iniFileName;
	private CK_TOKEN_INFO tkinfo;

	/**
	 * Constructor de ANFTokenAbstract, se utiliza en las subclases
	 */
	protected ANFTokenAbstract (DvcType type, CK_TOKEN_INFO tkinfo, JnaCard card, AtrObject atrObj) throws IOException{
		this.atr=atrObj;
		this.card = card;
		// A channel is opened only when a card is passed; PKCS#11-only tokens pass null and keep
		// cardChannel null.
		if (this.card != null) {
			cardChannel = this.card.getBasicChannel();
		}
		this.tkinfo = tkinfo;

		// Each configured value is copied once here; later changes go only through the setters
		// below.
		Confis confis = Confis.get();
		Device dvc = confis.getDevice(type);
		this.PINManufacturer = dvc.getManufacturerPin();
		this.PINSODefault = dvc.getSoDefaultPin();
		this.PINSOManufacturer = dvc.getSoManufacturerPin();
		this.labelTokenManufacturer = dvc.getLabelManufacurer();
		this.labelToken = dvc.getLabel();
		this.iniFileName = dvc.getIniFile();
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cryptotoken.tkmanager.token.ANFToken#getTokenPkcs11()
	 */
	@Override
	public String getTokenPkcs11() {
		return this.atr.getPkcs11();
	}

	@Override
	public String getTokenSerialNumber() {
		// Returns an empty string; token classes that know their serial override this.
		log.info("\"getTokenSerialNumber()\" Not supported yet.");
		return "";
	}

	@Override
	public boolean isTokenInitialized() {
		log.info("\"isTokenInitialized()\" Not supported yet.");
		// Reports every token as initialised.
		return true;
	}

	@Override
	public String getPINManufacturer() {
		return PINManufacturer;
	}

	public void setPINManufacturer(String pINManufacturer) {
		PINManufacturer = pINManufacturer;
	}

	@Override
	public String getPINSODefault() {
		return PINSODefault;
	}

	public void setPINSODefault(String pINSODefault) {
		PINSODefault = pINSODefault;
	}

	@Override
	public String getPINSOManufacturer() {
		return PINSOManufacturer;
	}

	public void setPINSOManufacturer(String pINSOManufacturer) {
		PINSOManufacturer = pINSOManufacturer;
	}

	@Override
	public String getLabelToken() {
		return labelToken;
	}

	public void setLabelToken(String labelToken) {
		this.labelToken = labelToken;
	}

	public String getLabelTokenManufacturer() {
		return labelTokenManufacturer;
	}

	public void setLabelTokenManufacturer(String labelTokenManufacturer) {
		this.labelTokenManufacturer = labelTokenManufacturer;
	}

	public String getIniFileName() {
		return iniFileName;
	}

	public void setIniFileName(String iniFileName) {
		this.iniFileName = iniFileName;
	}
}
