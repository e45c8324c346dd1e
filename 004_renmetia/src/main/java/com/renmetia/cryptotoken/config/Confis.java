/*
 * Holds process-wide configuration for the token tooling: a localized text bundle, the device list
 * and ATR table read from JSON resources on the context class loader, and a lazily built
 * time-stamping controller. The constructor loads the bundle for the current language, then
 * devices.json and atr-list.json; a failure in either load is only logged, leaving that list null.
 * Lookups walk these lists in file order and return the first match or null. setLang swaps the
 * bundle, while the TSU key and controller are created on first request and then reused.
 */
package com.renmetia.cryptotoken.config;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.timestamp.model.URLTSU;
import com.renmetia.timestamp.services.TSUController;
import com.renmetia.utils.VersionControl;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.util.encoders.Hex;

public class Confis{

	private static final Logger log = Logger.getLogger(Confis.class);

	/** Instancia única de configuración. **/
	private static Confis instance;

	/**
	 * Creates the shared instance on the first call and returns that same one afterwards; the
	 * constructor is public, so other instances can still be made.
	 */
	public static Confis get() {
		if (instance == null)
			instance = new Confis();
		return instance;
	}

	boolean encrypted = false;
	private LANG lang = LANG.ES;
	private ResourceBundle bundle;
	private TSUController control;
	private String tsuKey;
	private List<Device> devices;
	private List<AtrObject> atrs;

	public Confis() {
		// textos de los mensajes
		loadTexts(lang.toLocale());

		// dispositivos permitidos.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String basePackage = "com/renmetia/cryptotoken/config/";
		log.info("loading devices...");
		try {
			// Resources are resolved under the package path written with slashes, as
			// getResourceAsStream on a class loader expects.
			byte[] content = IOUtils.toByteArray(loader.getResourceAsStream(basePackage + "devices.json"));
			log.info(this + " config devices:\n" + new String(content));
			devices = JSONFactory.getMapper().readValue(content, new TypeReference<ArrayList<Device>>() {
			});
			log.info(this + " config devices loaded:\n" + JSONFactory.buildJSON(devices));
		} catch (Exception e) {
			log.info("error cargando los dispositivos: "+ExceptionUtils.getStackTrace(e));
			log.error("no se pudo cargar los dispositivos de config", e);
		}
		log.info(this + " config devices after load:\n" + JSONFactory.buildJSON(devices));

		// atr de dispositivos.

		try {
			// Same pattern as devices; on failure atrs stays null and only the exception is
			// logged.
			byte[] content = IOUtils.toByteArray(loader.getResourceAsStream(basePackage + "atr-list.json"));
			atrs = JSONFactory.getMapper().readValue(content, new TypeReference<ArrayList<AtrObject>>() {
			});
		} catch (Exception e) {

			log.error(e);
		}

	}

	public List<AtrObject> getAtrs() {
		return this.atrs;
	}

	/**
	 * Returns the first entry, in atr-list.json order, whose masked value matches the given bytes,
	 * or null when none does.
	 */
	public AtrObject getAtrObject(byte[] atr) {
		log.info("get ATR info: " + new String(Hex.encode(atr)));
		for (AtrObject atrObject : atrs) {
			
			if (atrObject.compare(atr))
				return atrObject;
		}
		return null;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public Device getDevice(DvcType type) {
		if (devices == null || devices.isEmpty())
			return null;

		log.info(this + " devices:\n" + JSONFactory.buildJSON(devices));

		for (Device device : devices) {
			log.info("checking device " + device + " vs " + type);
			// Compares the configured type string with the enum constant name exactly and
			// case-sensitively, so a configured "bit4id" would not match DvcType.Bit4id; the first
			// hit wins.
			if (device.getType().equals(type.name())) {
				return device;
			}
		}

		return null;
	}

	/**
	 * Retorna el idioma actual.
	 * 
	 * @return LANG, idioma.
	 */
	public LANG getLang() {
		return lang;
	}

	/**
	 * Establece el idioma.
	 * 
	 * @param lang,
	 *            idioma.
	 */
	public void setLang(LANG lang) {
		this.lang = lang;
		loadTexts(lang.toLocale());
	}

	/**
	 * Carga los textos del idioma.
	 */
	private void loadTexts(Locale locale) {
		// A null locale falls back to the JVM default before the bundle lookup.
		if (locale == null)
			locale = Locale.getDefault();
		log.info("cargando textos del idioma " + locale);
		bundle = ResourceBundle.getBundle("com.renmetia.cryptotoken.config.text", locale,
				Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Looks the key up as given, then lower-cased, then upper-cased, so "Err_Pin" tries Err_Pin,
	 * err_pin and ERR_PIN. Literal backslash-n sequences in the text become newlines. With
	 * arguments the text goes through String.format; if formatting throws, the error is logged and
	 * the unformatted text is returned. A key found under none of the three forms yields null
	 * after a warning.
	 */
	public String getString(String id, Object... args) {
		
		
		String text = getBundleValue(id);
		if (text == null)
			text = getBundleValue(id.toLowerCase());
		if (text == null)
			text = getBundleValue(id.toUpperCase());
		if (text != null) {
			text = text.replace("\\n", "\n");
			try {
			
				if (args != null && args.length > 0) {
					
					return String.format(text, args);
				}
			} catch (Exception e) {
				log.error(e);
			}
			return text;
		}
		// en otro caso es bastante posible que sea algun error.
		log.warn("no text for key: " + id);
		return text;
	}

	/**
	 * Turns a missing key into null so getString can try the next spelling.
	 */
	private String getBundleValue(String id) {
		try {
			return bundle.getString(id);
		} catch (MissingResourceException e) {
		}
		return null;
	}

	public TSUController getTSUControl() {
		// Builds the controller once from the tsu.url environment variable, or the built-in
		// address when it is unset, with a single URLTSU carrying the current TSU key; later
		// setTsuKey calls do not reach an already built controller.
		if (control == null) {
			String tsuURL = System.getenv("tsu.url");
			if(tsuURL == null) {
				tsuURL = "https://timestamp.example/TimeStampServer/TimeServer";
			}
			URLTSU urlConfig = new URLTSU(tsuURL, null, getTsuKey());
			control = new TSUController(new URLTSU[] { urlConfig });
		}
		return control;
	}
	
	public void setTsuKey(String tsuKey) {
		this.tsuKey = tsuKey;
	}
	
	public String getTsuKey() {
		// Unless set explicitly, the key comes from the anf.tsu.key system property, defaulting to
		// APP_ID- followed by the application version, and is then cached.
		if(tsuKey == null) {
			tsuKey = System.getProperty("anf.tsu.key","APP_ID-"+VersionControl.version);
		}
		return tsuKey;
	}

}
