/*
 * Creates ANFCryptoToken objects and caches one per ManagerType in an array indexed by ordinal,
 * gated by a map of enabled types. At construction the factory registers itself with the
 * TokenDetector, so detector callbacks come back here. Card events flag non-USB cached tokens for
 * update, USB events flag all of them, and central-certificate events refresh the SERVER token.
 * getInstance then either builds the cached token or refreshes it when it is flagged,
 * always-updating, or constant detection is running. Server and PFX tokens are built fresh on each
 * call and never cached.
 */
package com.renmetia.cryptotoken.impl;

import static com.renmetia.cryptotoken.tkmanager.ManagerType.*;

import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.ANFCryptoTokenFactory;
import com.renmetia.cryptotoken.api.token.SmartCardInfo;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.server.CentralServerController;
import com.renmetia.cryptotoken.server.impl.CentralServerControllerImpl;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.TKManagerFactory;
import com.renmetia.cryptotoken.tkmanager.TKManagerPFXRemote;
import com.renmetia.cryptotoken.tkmanager.TKManagerRemote;
import com.renmetia.cryptotoken.tkmanager.token.detect.ConstantUpdateHandler;
import com.renmetia.cryptotoken.tkmanager.token.detect.TokenDetector;
import com.renmetia.cryptotoken.tkmanager.token.detect.impl.ConstantUpdater;
import com.renmetia.cryptotoken.tkmanager.token.detect.impl.USBDetector;
import com.renmetia.utils.OSUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;

public class ANFCryptoTokenFactoryImpl implements ConstantUpdateHandler, ANFCryptoTokenFactory {
	private static final Logger log = Logger.getLogger(ANFCryptoTokenFactoryImpl.class);

	/**
	 * Last removable-device list seen: seeded on Windows at construction and replaced on every
	 * onUsbDetect call, even one that throws.
	 */
	private List<File> previousUsbList;

	/**
	 * One cache slot per ManagerType, indexed by ordinal(); the length follows values(), so every
	 * type has a slot.
	 */
	private ANFCryptoToken[] instances = new ANFCryptoToken[ManagerType.values().length];
	/**
	 * Types absent from this map count as inactive, e.g. P11_ANF, so getInstance(P11_ANF) caches a
	 * plain ANFCryptoTokenImpl(). Listed types start enabled, and within this class only
	 * disablePlugAndSign turns one off.
	 */
	private Map<ManagerType, Boolean> activeTypes = new TreeMap<ManagerType, Boolean>();

	private CentralServerController centralServerController;
	private TKManagerFactory managerFactory;

	private TokenDetector tokenDetector;

	public ANFCryptoTokenFactoryImpl(TokenDetector tokenDetector) {
		super();
		this.tokenDetector = tokenDetector;
		// Makes this object the handler for the detector's card, USB and central-certificate
		// events.
		tokenDetector.addRootClient(this);
		this.centralServerController = new CentralServerControllerImpl();
		// The shared controller and the detector's card detector go to the manager factory used
		// for every cached token.
		this.managerFactory = new TKManagerFactory(centralServerController, tokenDetector.getCardDetector());

		activeTypes.put(P11_BIT4ID, true);
		activeTypes.put(P11_ST, true);
		activeTypes.put(P11_DNI, true);
		activeTypes.put(PLUGSIGN, true);
		activeTypes.put(WINDOWS, true);
		activeTypes.put(SERVER, true);
		activeTypes.put(P11_IDEMIA, true);

		// The USB snapshot is taken only on Windows; a failure is logged and leaves
		// previousUsbList null.
		if (OSUtils.isWindows()) {
			try {
				previousUsbList = USBDetector.getRemovableDevices();
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	@Override
	public boolean isActiveType(ManagerType type) {
		Boolean f = activeTypes.get(type);
		// Null-safe unboxing: absent types read as false.
		return f != null && f;
	}

	@Override
	public void disablePlugAndSign() {
		activeTypes.put(ManagerType.PLUGSIGN, false);
	}

	/**
	 * @return the instance
	 */
	@Override
	public ANFCryptoToken getInstance() {
		// Each call returns a new, uncached token built with the no-arg constructor.
		return new ANFCryptoTokenImpl();
	}

	/**
	 * @return the instance
	 */
	@Override
	public ANFCryptoToken getInstancePFX(InputStream pfxStream, char[] pass) {
		// PFX tokens are built from the stream or file and the password on each call and are never
		// cached.
		return new ANFCryptoTokenImpl(pfxStream, pass);
	}

	/**
	 * @return the instance
	 */
	@Override
	public ANFCryptoToken getInstancePFX(File pfx, char[] pass) {
		return new ANFCryptoTokenImpl(pfx, pass);
	}

	@Override
	public ANFCryptoToken getInstancePFXRemote(TKManagerPFXRemote pfx) {
		return new ANFCryptoTokenImpl(pfx);

	}

	@Override
	public ANFCryptoToken updateInstance(ManagerType type) {

		// Drops any cached token first, so an inactive type ends with an empty slot and null is
		// returned.
		if (instances[type.ordinal()] != null) {
			instances[type.ordinal()] = null;
		}

		Boolean active = activeTypes.get(type);

		if (active != null && active) {
			try {
				// A build failure is logged and rethrown, and the slot stays null.
				instances[type.ordinal()] = new ANFCryptoTokenImpl(type, managerFactory);
			} catch (Exception e) {
				log.error(e);
				throw e;
			}

			return instances[type.ordinal()];
		}
		return null;
	}

	@Override
	public ANFCryptoToken getWindowsInstance() {

		return getInstance(WINDOWS);
	}

	@Override
	public ANFCryptoToken getInstance(ManagerType type) {
		log.info(new Object[] { "entrando en ANFCryptoToken getInstance(" + type + ")", Level.DEBUG });
		// Same null-safe check as isActiveType, done inline.
		boolean active = activeTypes.get(type) != null && activeTypes.get(type);

		if (instances[type.ordinal()] == null) {
			log.info("instances[" + type + ".ordinal()]=null");
			if (active) {
				try {
					instances[type.ordinal()] = new ANFCryptoTokenImpl(type, managerFactory);
					log.info("instances[" + type + ".ordinal()]=" + instances[type.ordinal()]);
				} catch (Exception e) {
					log.error(e);
					throw e;
				}
			} else {
				// An inactive type still gets a cached non-null token from the no-arg constructor,
				// so this method does not return null; it is not refreshed while the type stays
				// inactive.
				instances[type.ordinal()] = new ANFCryptoTokenImpl();
			}
		} else {
			// An existing token of an active type is refreshed when it always updates, when it was
			// flagged by setUpdateRequired from a detection event, or while the detector reports
			// constant detection.
			if (active && (instances[type.ordinal()].alwaysUpdate() || instances[type.ordinal()].isRequireUpdate() || isUpdate())) {
				instances[type.ordinal()].update();
			}
		}

		log.info(new Object[] { "saliendo de ANFCryptoToken getInstance(" + type + ") = " + instances[type.ordinal()], Level.DEBUG });

		return instances[type.ordinal()];
	}

	/**
	 * @return the isUpdate
	 */
	@Override
	public boolean isUpdate() {
		return tokenDetector.isUpdating();
	}

	/**
	 * @param u the isUpdate to set
	 */
	@Override
	public void setUpdate(boolean u) {
		// Starts or stops constant detection, passing this factory as the ConstantUpdateHandler.
		tokenDetector.setConstantDetect(u, ANFCryptoTokenFactoryImpl.this);
	}

	@Override
	public void update(ConstantUpdater updater) {
		// A null updater skips the pass; otherwise each cached token of an active type runs
		// update() immediately, and a true result is logged as a detected change.
		if (updater != null) {
			ManagerType values[] = ManagerType.values();

			for (int i = 0; i < instances.length && i < values.length; i++) {
				if (isActiveType(values[i]) && instances[i] != null) {

					boolean c = instances[i].update();

					if (c)
						log.info("Cambio detectado");
				}
			}
		}

	}

	/**
	 * Flags rather than refreshes, so the next getInstance call does the update. With usb false
	 * only non-USB tokens are flagged; with usb true the condition holds for both kinds, so every
	 * cached active token is flagged.
	 */
	private void update(boolean usb) {
		ManagerType values[] = ManagerType.values();

		for (int i = 0; i < instances.length && i < values.length; i++) {
			if (isActiveType(values[i]) && instances[i] != null) {
				if (usb && isUSBToken(instances[i]) || !isUSBToken(instances[i])) {
					instances[i].setUpdateRequired(true);
				}
			}
		}
	}

	/**
	 * Only P11_ANF and PLUGSIGN count as USB tokens; null counts as not USB.
	 */
	private boolean isUSBToken(ANFCryptoToken anf) {
		if (anf != null) {
			switch (anf.getType()) {
			case P11_ANF:
			case PLUGSIGN:
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	private boolean isCard(ManagerType type) {
		return type == P11_SAFENET || type == P11_ST || type == P11_BIT4ID || type == P11_VAULT;
	}

	@Override
	public ANFCryptoToken getServerDefault() {
		// Returns null when the manager factory has no tray icon manager; otherwise wraps it in a
		// new, uncached token.
		TKManagerRemote instance = managerFactory.getTrayIconInstance();
		if (instance != null) {
			return new ANFCryptoTokenImpl(instance);
		}
		return null;
	}

	@Override
	public ANFCryptoToken getServer(String user, String pass) {
		// The credentials are stored on the shared controller, then a separate controller built
		// from the shared URL and these credentials backs the new remote token.
		centralServerController.setPassword(pass);
		centralServerController.setUser(user);

		CentralServerController control = getCentralServerController(user, pass);

		return new ANFCryptoTokenImpl(new TKManagerRemote(control));
	}

	@Override
	public ANFCryptoToken getServer(String user, String pass, boolean usePasswordAsPIN) {
		// Same flow as getServer(user, pass), passing usePasswordAsPIN to the remote manager.
		centralServerController.setPassword(pass);
		centralServerController.setUser(user);

		CentralServerController control = getCentralServerController(user, pass);

		return new ANFCryptoTokenImpl(new TKManagerRemote(usePasswordAsPIN, control));
	}

	@Override
	public ANFCryptoToken getServer(String user, String pass, char[] pin) {
		// Same flow again, handing the PIN to the remote manager.
		centralServerController.setPassword(pass);
		centralServerController.setUser(user);

		CentralServerController control = getCentralServerController(user, pass);

		return new ANFCryptoTokenImpl(new TKManagerRemote(pin, control));
	}

	/**
	 * @return the centralServerController
	 */
	@Override
	public CentralServerController getCentralServerController() {
		// Recreated lazily if null, though the constructor always sets it.
		if (centralServerController == null) {
			centralServerController = new CentralServerControllerImpl();
		}
		return centralServerController;
	}

	@Override
	public TKManagerFactory getManagerFactory() {
		return managerFactory;
	}

	@Override
	public void configureServerManager(String url) {
		// Sets the URL on the shared controller; later getServer calls carry it over through
		// getCentralServerController(user, pass).
		centralServerController.configureServerManager(url);
	}

	@Override
	public CentralServerController getCentralServerController(String user, String pass) {
		// Builds a new controller on each call; the shared one supplies only its URL.
		return new CentralServerControllerImpl(centralServerController.getUrl(), user, pass);
	}

	@Override
	public Object onCardDetect(List<SmartCardInfo> cards) {
		// Card events flag only non-USB tokens; the return value is always null.
		update(false);
		return null;
	}

	@Override
	public Object onUsbDetect(List<File> usbs) {

		try {
			log.info("onUsbDetect usbs=" + usbs);
			if (!activeTypes.get(PLUGSIGN) && !usbs.isEmpty()) {
				log.info("onUsbDetect usbs.size=" + usbs.size());
				
				
				Boolean active = activeTypes.get(PLUGSIGN);
				log.info("onUsbDetect active=" + active);

				if (active != null && !active) {
					// Detectada usb con PlugAndSign desactivado
				}
			}
			// Whatever the PLUGSIGN state, every cached token of an active type is flagged for
			// update.
			update(true);
		} finally {
			// Set in finally, so the list is recorded even when flagging throws.
			previousUsbList = usbs;
		}

		return null;
	}

	@Override
	public Object onCentralCertDetect(String user) {
		// Refreshes the cached SERVER token at once; if none is cached, getInstance(SERVER) builds
		// and caches it.
		ANFCryptoToken serverInstance = instances[ManagerType.SERVER.ordinal()];
		if (serverInstance != null) {
			serverInstance.update();
		} else {
			serverInstance = getInstance(SERVER);
		}
		return null;
	}

	@Override
	public int getTypesCount() {
		// Counts the types listed in activeTypes, enabled or not: 7 here even after
		// disablePlugAndSign, not ManagerType.values().length.
		return activeTypes.size();
	}

}
