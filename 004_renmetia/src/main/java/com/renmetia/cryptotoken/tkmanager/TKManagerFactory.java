/*
 * Builds and refreshes arrays of TKManager objects, one per signing device found, chosen by
 * ManagerType and by the running operating system. PKCS#11 types reinitialize the module under
 * per-type locks, read slot and token info, filter the slots by description and token fields, and
 * build a type-specific manager per accepted slot. USB-based types scan mounted drives for known
 * files, and the SERVER type logs in through the tray-icon local auth server. The update methods
 * index the previous managers by serial and reuse a match instead of building a new one. Token
 * serials that hit PINLOCKEDException go into a static set shared by every instance, and those
 * tokens are skipped afterwards.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.json.TrayIconUserLogin;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.server.CentralServerController;
import com.renmetia.cryptotoken.server.TrayIconClient;
import com.renmetia.cryptotoken.tkmanager.token.ANFToken;
import com.renmetia.cryptotoken.tkmanager.token.ANFTokenFactory;
import com.renmetia.cryptotoken.tkmanager.token.detect.impl.CardDetector;
import com.renmetia.cryptotoken.tkmanager.token.detect.impl.USBDetector;
import com.renmetia.cryptotoken.tkmanager.utils.Utils;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.usb.USBFactory;
import com.renmetia.cryptotoken.usb.impl.LinuxUSBController;
import com.renmetia.pkcs11.jna.CK_SLOT_INFO;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.PKCS11Exception;
import com.renmetia.utils.OSUtils;
import com.renmetia.utils.SerialUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;

public class TKManagerFactory {

	private static final Logger log = Logger.getLogger(TKManagerFactory.class);

	/**
	 * Holds the serial of every token whose manager constructor threw PINLOCKEDException. This
	 * class only adds to the set, so once a serial is in it, that token is skipped by every later
	 * scan in every instance.
	 */
	protected static TreeSet<String> serialLocked = new TreeSet<String>();

	private CentralServerController centralServerController;
	/**
	 * Null when the one-argument constructor is used; the PKCS#11 scans then skip the
	 * connected-card pre-check and always query the module.
	 */
	private CardDetector cardDetector;

	public TKManagerFactory(CentralServerController centralServerController) {
		this.centralServerController = centralServerController;
	}

	public TKManagerFactory(CentralServerController centralServerController, CardDetector cardDetector) {
		this.centralServerController = centralServerController;
		this.cardDetector = cardDetector;
	}

	/**
	 * Dispatches on type, and returns an empty array when the type has no branch for the current
	 * OS. P11_BIT4ID on Linux falls back to the ST Linux scan. The KeyStoreException thrown for an
	 * unknown type is logged and also yields an empty array; runtime exceptions still propagate.
	 */
	public TKManager[] getTKManagers(ManagerType type) {
		log.info("TKManagerFactory.getTKManagers(" + type.name() + ")");
		TKManager[] m = new TKManager[0];
		try {
			switch (type) {
			case P11_VAULT:
				if (OSUtils.isWindows())
					m = getP11Managers(PKCS11Type.VAULT_HSM);
				break;
			case P11_ANF:
				if (OSUtils.isWindows())
					m = getP11Managers(PKCS11Type.ANFP11);
				break;
			case P11_ST:
				if (OSUtils.isWindows())
					m = getP11Managers(PKCS11Type.ST);
				else if (OSUtils.isLinux())
					m = getSTLinuxManagers(null, null, false);
				break;
			case P11_BIT4ID:
				if (OSUtils.isWindows())
					m = getP11Managers(PKCS11Type.Bit4id);
				else if (OSUtils.isLinux())
					m = getSTLinuxManagers(null, null, false);
				break;
			case P11_SAFENET:
				if (OSUtils.isWindows())
					m = getP11Managers(PKCS11Type.SafeNet);
				break;
			case P11_DNI:
				if (OSUtils.isWindows())
					m = getP11Managers(PKCS11Type.DNI);
				break;
			case P11_IDEMIA:
				if (OSUtils.isWindows())
					m = getP11Managers(PKCS11Type.IDEMIA);
				break;
			case PLUGSIGN:
				m = getPSManagers();
				break;
			case SMI:
				if (OSUtils.isWindows())
					m = getSMIManagers();
				break;
			case WINDOWS:
				if (OSUtils.isWindows())
					m = getWindowsManager();
				break;
			case SERVER:
				m = getRemoteManager();
				break;
			default:
				throw new KeyStoreException(Confis.get().getString("46"));
			}
		} catch (KeyStoreException e) {
			log.error(e);
		}
		return m;
	}

	/**
	 * Always returns a one-element array holding TKManagerWindows.get() without reloading it;
	 * updateWindowsManager also calls reloadToken, logs any failure and returns the same instance
	 * anyway.
	 */
	public TKManagerAbstract[] getWindowsManager() {
		TKManagerAbstract[] m = new TKManagerAbstract[1];
		m[0] = TKManagerWindows.get();
		return m;
	}

	public TKManagerAbstract[] updateWindowsManager() {
		TKManagerAbstract[] m = new TKManagerAbstract[1];
		m[0] = TKManagerWindows.get();
		try {
			m[0].reloadToken();
		} catch (Exception e) {
			log.error(e);
		}
		return m;
	}

	// obtiene el manager remoto a partir del login actual del usuario
	public TKManager[] getRemoteManager() {
		// The result has length 0 when login yields no instance, or length 1 otherwise. Any
		// Throwable is logged and also gives the empty array.
		TKManager[] m = new TKManager[0];
		try {
			TKManagerRemote remoteInstance = getTrayIconInstance();
			if (remoteInstance != null) {
				m = new TKManager[1];
				m[0] = remoteInstance;
			}
		} catch (Throwable e) {
			log.error(e);
		}
		return m;
	}

	// obtiene el manager remoto con datos de login previos
	private TKManager[] updateRemoteManager(TKManager[] managers) {
		// The previous manager is reused only when the array has exactly one element that is null
		// or a TKManagerRemote; any other shape passes null, so a fresh login object is built. The
		// result always has length 1, but its element is null when login fails, unlike the empty
		// array from getRemoteManager.
		TKManager previous = null;
		if ((managers != null) && (managers.length == 1) && ((managers[0] == null) || (managers[0] instanceof TKManagerRemote))) {
			previous = managers[0];
		}

		TKManager[] update = new TKManager[1];
		update[0] = updateTrayIconInstance((TKManagerRemote) previous, centralServerController);

		return update;
	}

	// genera una lista de TKManager a partir de los reservfs alojados en todos
	// los dispositivos USB del ordenador.
	public TKManager[] updateSMIManagers(Map<String, TKManager> map, TKManager[] managers) throws Exception {
		AgregarProveedor.agregarBouncyCastleProvider();
		ArrayList<TKManager> list;
		// The "smi" lock is held for the whole USB scan; getLocker(SMI) returns a locker for the
		// same name.
		try (LockerImpl locker = LockerImpl.get("smi").acquireLock()) {
			ArrayList<USB> usbs = TKManagerSMI.listUSBs();
			list = new ArrayList<TKManager>(usbs.size());
			for (USB usb : usbs) {
				if (TKManagerSMI.link.checkReservFileExist(usb.getLetter(), "appmgmts.dll")) {
					try {
						// The lookup key is the USB UUID. A device whose UUID was a serial key in
						// the previous array keeps its old manager; otherwise a new TKManagerSMI
						// is built, and a constructor failure only drops that device.
						TKManager to = map.get(usb.getUUID());
						if (to == null) {
							list.add(new TKManagerSMI(usb, "appmgmts.dll"));
						} else {
							list.add(to);
						}
					} catch (Exception e) {
						log.error(e);
					}
				}
			}
		}

		// montar array de tokens
		return list.toArray(new TKManagerSMI[list.size()]);
	}

	public TKManager[] updateTKManagers(TKManager[] managers, ManagerType type) throws Exception {
		// Indexes the previous managers by getSerialNumberToken, skipping null entries and null
		// serials. On a duplicate serial the later manager wins, because TreeMap.put replaces the
		// value.
		Map<String, TKManager> map = new TreeMap<String, TKManager>();
		for (int i = 0; i < managers.length; i++) {
			if (managers[i] != null && managers[i].getSerialNumberToken() != null) {
				map.put(managers[i].getSerialNumberToken(), managers[i]);
			}
		}
		// Stays null when the type has no branch for the current OS, unlike the empty array that
		// getTKManagers returns.
		TKManager[] m = null;
		switch (type) {
		case P11_VAULT:
			if (OSUtils.isWindows())
				m = updateP11Managers(map, managers, PKCS11Type.VAULT_HSM);
			break;
		case P11_ANF:
			if (OSUtils.isWindows())
				m = updateP11Managers(map, managers, PKCS11Type.ANFP11);
			break;
		case P11_ST:
			if (OSUtils.isWindows())
				m = updateP11Managers(map, managers, PKCS11Type.ST);
			else if (OSUtils.isLinux())
				m = getSTLinuxManagers();
			break;

		case P11_BIT4ID:
			if (OSUtils.isWindows())
				m = updateP11Managers(map, managers, PKCS11Type.Bit4id);
			break;
		case P11_SAFENET:
			if (OSUtils.isWindows())
				m = updateP11Managers(map, managers, PKCS11Type.SafeNet);
			break;
		case P11_DNI:
			if (OSUtils.isWindows())
				m = updateP11Managers(map, managers, PKCS11Type.DNI);
			break;

		case P11_IDEMIA:
			if (OSUtils.isWindows())
				m = updateP11Managers(map, managers, PKCS11Type.IDEMIA);
			break;

		case PLUGSIGN:
			m = updatePSManagers(map, managers);
			break;
		case SMI:
			if (OSUtils.isWindows())
				m = updateSMIManagers(map, managers);
			break;
		case WINDOWS:
			if (OSUtils.isWindows())
				m = updateWindowsManager();
			break;
		case SERVER:
			m = updateRemoteManager(managers);
			break;
		default:
			// Unlike getTKManagers, this method lets the exception reach the caller.
			throw new KeyStoreException(Confis.get().getString("46"));
		}
		return m;
	}

	// genera una lista de TKManager a partir de los reservfs alojados en todos
	// los dispositivos USB del ordenador.
	public TKManagerSMI[] getSMIManagers() {
		// Always builds new TKManagerSMI objects under the "smi" lock. A device whose constructor
		// throws is logged and left out.
		AgregarProveedor.agregarBouncyCastleProvider();

		try (LockerImpl locker = LockerImpl.get("smi").acquireLock()) {
			ArrayList<USB> usbs = TKManagerSMI.listUSBs();
			ArrayList<TKManagerSMI> list = new ArrayList<TKManagerSMI>(usbs.size());
			for (USB usb : usbs) {
				if (TKManagerSMI.link.checkReservFileExist(usb.getLetter(), "appmgmts.dll")) {
					try {
						TKManagerSMI t = new TKManagerSMI(usb, "appmgmts.dll");
						list.add(t);
					} catch (Exception e) {
						log.error(e);
					}
				}
			}
			// montar array de tokens
			return list.toArray(new TKManagerSMI[list.size()]);
		}
	}

	/**
	 * Each USB yields at most one manager. The RUTA_CA file is tried first, and the RUTA_PS file
	 * is tried only when that file is missing or its constructor threw.
	 */
	public static TKManagerCritAcces[] getPSManagers() {
		AgregarProveedor.agregarBouncyCastleProvider();
		ArrayList<USB> usbs = listUSBs();
		ArrayList<TKManagerCritAcces> list = new ArrayList<TKManagerCritAcces>(usbs.size());
		log.info("TKManagerCritAcces.getManagers() usb list.size=" + list.size());
		for (USB usb : usbs) {
			log.info("TKManagerCritAcces.getManagers() usb=" + usb.getLetter() + ", serial=" + usb.getUUID());
			boolean ok = false;

			File f = new File(usb.getMountPoint(), TKManagerCritAcces.RUTA_CA);
			if (f.exists())
				try {
					TKManagerCritAcces t = new TKManagerCritAcces(usb, f);
					// ok is true only after a successful add, which is what lets the continue skip
					// the PS fallback.
					ok = list.add(t);
				} catch (Exception e) {
					ok = false;
					log.error(e);
				}
			if (ok)
				continue;

			f = new File(usb.getMountPoint(), TKManagerCritAcces.RUTA_PS);
			if (f.exists())
				try {
					TKManagerCritAcces t = new TKManagerCritAcces(usb, f);
					ok = list.add(t);
				} catch (Exception e) {
					log.error(e);
				}
		}
		// montar array de tokens
		return list.toArray(new TKManagerCritAcces[list.size()]);
	}

	/**
	 * Follows the same CA-then-PS order as getPSManagers, but first looks up the USB UUID in the
	 * map. An existing manager under that key is reused in place of a new TKManagerCritAcces.
	 */
	public TKManager[] updatePSManagers(Map<String, TKManager> map, TKManager[] managers) {
		AgregarProveedor.agregarBouncyCastleProvider();
		ArrayList<USB> usbs = listUSBs();
		ArrayList<TKManager> list = new ArrayList<TKManager>(usbs.size());
		for (USB usb : usbs) {
			boolean ok = false;

			File f = new File(usb.getMountPoint(), TKManagerCritAcces.RUTA_CA);
			if (f.exists()) {
				try {
					TKManager to = map.get(usb.getUUID());
					if (to == null) {
						ok = list.add(new TKManagerCritAcces(usb, f));
					} else {
						ok = list.add(to);
					}
				} catch (Exception e) {
					ok = false;
					log.error(e);
				}
			}
			if (ok)
				continue;

			f = new File(usb.getMountPoint(), TKManagerCritAcces.RUTA_PS);
			if (f.exists()) {
				try {
					TKManager to = map.get(usb.getUUID());
					if (to == null) {
						ok = list.add(new TKManagerCritAcces(usb, f));
					} else {
						ok = list.add(to);
					}
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
		// montar array de tokens
		return list.toArray(new TKManagerCritAcces[list.size()]);
	}

	/**
	 * On Windows every filesystem root that USBDetector accepts is read for its serial, and a root
	 * whose serial read or USB creation throws is logged and skipped. On other systems
	 * LinuxUSBController supplies the list.
	 */
	public static ArrayList<USB> listUSBs() {
		ArrayList<USB> usbs = new ArrayList<USB>();
		if (Utils.isWindowsOS()) {
			File[] roots = File.listRoots();
			for (int i = 0; i < roots.length; i++) {
				String absolutePath = roots[i].getAbsolutePath();
				if (USBDetector.isUSB(roots[i])) {
					try {
						String serial = SerialUtils.getSerialNumber(absolutePath);
						usbs.add(USBFactory.newUSB(absolutePath, serial));
					} catch (Exception e) {
						log.error(e);
					}
				}
			}
		} else {
			LinuxUSBController manejadorUSBs = new LinuxUSBController();
			usbs = manejadorUSBs.getUSBUnits();
		}
		return usbs;
	}

	/**
	 * token is an index into the slots that have a token present, so 0 selects the first such
	 * slot. An index past the end throws ArrayIndexOutOfBoundsException. Only the instance
	 * creation runs under the type lock.
	 */
	public TKManagerPKCS11 getTKManagerPKCS11(int token, PKCS11Type type) throws KeyStoreException, IOException {
		P11Manager p11 = PKCS11ModuleFactory.getP11(type);
		long[] slots = p11.GetSlotList(true);
		try (Locker locker = TKManagerPKCS11.getLocker(type).acquireLock()) {
			return getPKCS11Instance(p11, type, slots[token]);
		}
	}

	/**
	 * Works in two phases. Under the locks, the module is reinitialized and the slot and token
	 * infos are read. After the locks are released, the infos are filtered and managers are
	 * created.
	 */
	public TKManagerPKCS11[] getP11Managers(PKCS11Type type) {

		log.info("TKManagerFactory.getP11Managers(" + type.name() + ")");
		TKManagerPKCS11[] m = new TKManagerPKCS11[0];
		// si no hay tarjetas conectadas no leer tarjetas
		if (cardDetector != null && !cardDetector.isCardConnected(type)) {
			log.debug("no hay tarjetas de " + type + " conectadas");
			return m;
		}
		ArrayList<TKManagerPKCS11> mlist = null;

		long[] slots = null;
		CK_SLOT_INFO[] slotInfos = null;
		CK_TOKEN_INFO[] tokenInfos = null;
		P11Manager p11 = PKCS11ModuleFactory.getP11(type);
		// Takes the per-type PKCS#11 lock and then the card-detector lock, the same order used in
		// updateP11Managers.
		try (Locker locker = TKManagerPKCS11.getLocker(type).acquireLock()) {
			try (Locker smartCardLock = CardDetector.acquireLock()) {
				log.info("finalize p11 " + type);
				// Finalizing before initialize makes the module start over, so the following slot
				// list reflects the devices present now.
				p11.finalizeP11();
				log.info("initialize p11 " + type);
				p11.initialize();
				log.info("listando slots de " + type.name());
				// The whole scan therefore takes at least five seconds, and both locks stay held
				// while it waits.
				TimeUnit.SECONDS.sleep(5);
				slots = p11.GetSlotList(true);
				log.info("slots de " + type.name() + ": " + slots.length);
				slotInfos = new CK_SLOT_INFO[slots.length];
				tokenInfos = new CK_TOKEN_INFO[slots.length];

				for (int i = 0; i < slots.length; i++) {
					log.info("get slotInfo de " + type.name() + " [" + i + "]");
					slotInfos[i] = p11.getSlotInfo(slots[i]);
					String slotDesc = new String(slotInfos[i].slotDescription);
					log.info("slotInfo de " + type.name() + " [" + i + "] = " + slotDesc);
					if (acceptTokenDescription(type, slotDesc)) {
						try {
							// Token info is only read for slots whose description matches the
							// type. A slot where that read fails keeps a null entry and is skipped
							// in the second phase.
							tokenInfos[i] = p11.getTokenInfo(slots[i]);
						} catch (Error | PKCS11Exception e) {
							log.warn("se ignora el token de " + type + " slot " + slots[i]);
						}
					}
				}
			} catch (Exception e) {
				// On any other failure the module is finalized and the exception rethrown, to be
				// logged below. Any slot infos read before the failure are still used, while
				// unread entries stay null.
				p11.finalizeP11();
				throw e;
			}
		} catch (Exception e) {
			log.error(e);
		}

		if (slots != null) {
			mlist = new ArrayList<TKManagerPKCS11>(slots.length);
			for (int i = 0; i < slots.length; i++) {
				if (slotInfos[i] != null) {
					long slot = slots[i];
					log.info(slot);
					try {
						CK_SLOT_INFO c_GetSlotInfo = slotInfos[i];
						String slotDesc = new String(c_GetSlotInfo.slotDescription);
						if (acceptTokenDescription(type, slotDesc) && tokenInfos[i] != null) {
							log.info("slot " + slot + " con descripcion: " + slotDesc + " Aceptado para el tipo: " + type.name());
							CK_TOKEN_INFO tokenInfo = tokenInfos[i];
							if (acceptTokenInfo(type, tokenInfo)) {
								String serial = new String(tokenInfo.getSerialNumber());
								if (!serialLocked.contains(serial)) {
									String str = slotDesc;
									// The text after "|id=" is only logged; it has no effect on
									// the manager that is created.
									int id = str.indexOf("|id=");
									if (id != -1) {
										String sid = str.substring(id + 4);
										log.info(sid);

									}
									try {
										mlist.add(getPKCS11Instance(p11, type, slot));
									} catch (PINLOCKEDException e) {
										log.error(e);
										// Records the locked serial, so later scans skip this
										// token instead of trying to open it again.
										serialLocked.add(serial);
									} catch (KeyStoreException e) {
										log.error(e);
									}
								}
							}
						}
					} catch (Throwable e) {
						log.error(e);
					}
				}
			}
		}
		if (mlist != null) {
			m = new TKManagerPKCS11[mlist.size()];
			mlist.toArray(m);
			// Vault managers get mount points by position only when the USB count equals the
			// manager count. With two managers and two USBs, m[0] gets usbs[0]'s mount point; with
			// two managers and three USBs, no unit is set.
			if (type == PKCS11Type.VAULT_HSM) {
				if (m.length > 0) {
					ArrayList<USB> usbs = TKManagerSMI.listUSBs();
					if (usbs.size() == m.length) {
						for (int j = 0; j < m.length; j++)
							((TKManagerVaultP11) m[j]).setLetterUnit(usbs.get(j).getMountPoint());
					}
				}
			}
		}
		return m;
	}

	/**
	 * Only DNI and IDEMIA look at the token fields. DNI needs "DNI" in the label, and IDEMIA needs
	 * "IDEMIA" in the manufacturer ID and "PKI Application" in the label. Other listed types
	 * accept every token, and unlisted types reject all.
	 */
	protected static boolean acceptTokenInfo(PKCS11Type type, CK_TOKEN_INFO tokenInfo) {
		switch (type) {
		case ANFP11:
			return true;
		case VAULT_HSM:
			return true;
		case Bit4id:
			return true;
		case ST:
			return true;
		case DNI:
			return new String(tokenInfo.getLabel()).contains("DNI");
		case IDEMIA:
			return new String(tokenInfo.getManufacturerID()).contains("IDEMIA") && new String(tokenInfo.getLabel()).contains("PKI Application");
		case SafeNet:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The ANFP11 and VAULT_HSM tests are case-sensitive, while Bit4id, IDEMIA and SafeNet
	 * upper-case the description first. For example, a slot named "eSign ANF AC" passes for ANFP11
	 * but fails for IDEMIA, which rejects any description containing "ANF".
	 */
	protected static boolean acceptTokenDescription(PKCS11Type type, String slotDesc) {
		switch (type) {
		case ANFP11:
			return slotDesc.contains("HSM Plug & Sign") || slotDesc.contains("eSign ANF AC");
		case VAULT_HSM:
			return slotDesc.contains("VaultIC") || slotDesc.contains("VMware Virtual USB CCID");
		case Bit4id:
			return slotDesc.toUpperCase().contains("BIT4");
		case ST:
			return true;
		case DNI:
			return true;
		case IDEMIA:
			return !slotDesc.toUpperCase().contains("ANF");
		case SafeNet:
			return slotDesc.toUpperCase().contains("SAFENET");
		default:
			return false;
		}
	}

	/**
	 * Uses the same locking, reinitialization and five-second wait as getP11Managers. A failed
	 * getTokenInfo here is not caught per slot, so it aborts the whole read and finalizes the
	 * module. Returns an empty array when no slots were listed.
	 */
	public TKManagerPKCS11[] updateP11Managers(Map<String, TKManager> map, TKManager[] managers, PKCS11Type type) {
		TKManagerPKCS11[] m = new TKManagerPKCS11[0];
		// si no hay tarjetas conectadas no leer tarjetas
		if (cardDetector != null && !cardDetector.isCardConnected(type)) {
			log.debug("no hay tarjetas de " + type + " conectadas");
			return m;
		}
		ArrayList<TKManagerPKCS11> m2 = null;

		long[] slots = null;
		CK_SLOT_INFO[] slotInfos = null;
		CK_TOKEN_INFO[] tokenInfos = null;
		P11Manager p11i = PKCS11ModuleFactory.getP11(type);

		log.info("Update " + type + " PKCS11 Managers");
		try (Locker locker = TKManagerPKCS11.getLocker(type).acquireLock()) {
			try (Locker smartCardLock = CardDetector.acquireLock()) {
				p11i.finalizeP11();
				p11i.initialize();
				log.info("listando slots de " + type.name());
				TimeUnit.SECONDS.sleep(5);
				slots = p11i.GetSlotList(true);
				log.info("slots de " + type.name() + ": " + slots.length);
				slotInfos = new CK_SLOT_INFO[slots.length];
				tokenInfos = new CK_TOKEN_INFO[slots.length];
				for (int i = 0; i < slots.length; i++) {
					slotInfos[i] = p11i.getSlotInfo(slots[i]);
					String slotDesc = new String(slotInfos[i].slotDescription);
					if (acceptTokenDescription(type, slotDesc)) {
						tokenInfos[i] = p11i.getTokenInfo(slots[i]);
					}
				}
			} catch (Exception e) {
				p11i.finalizeP11();
				throw e;
			}
		} catch (Exception e) {
			log.error(e);
		}

		if (slots != null && (slots.length > 0)) {
			m = new TKManagerPKCS11[slots.length];
			m2 = new ArrayList<TKManagerPKCS11>();
			for (int i = 0; i < slots.length; i++) {
				if (slotInfos[i] != null) {
					long slot = slots[i];
					try {
						log.info("slot:" + slot);
						try {
							CK_SLOT_INFO c_GetSlotInfo = slotInfos[i];
							String slotDesc = new String(c_GetSlotInfo.slotDescription);
							if (acceptTokenDescription(type, slotDesc) && tokenInfos[i] != null) {
								CK_TOKEN_INFO tokenInfo = tokenInfos[i];
								if (acceptTokenInfo(type, tokenInfo)) {
									String serial = new String(tokenInfo.getSerialNumber());
									if (!serialLocked.contains(serial)) {
										// Reuse happens only when the ANFToken's serial equals a
										// getSerialNumberToken key from the previous managers;
										// otherwise a new instance is created under the same rules
										// as getP11Managers.
										ANFToken token = ANFTokenFactory.getToken(type, tokenInfo, slot);
										TKManagerPKCS11 to = (TKManagerPKCS11) map.get(token.getTokenSerialNumber());
										if (to == null) {
											try {
												TKManagerPKCS11 ti = getPKCS11Instance(p11i, type, slot);
												m2.add(ti);

											} catch (PINLOCKEDException e) {
												log.error(e);
												serialLocked.add(serial);
											} catch (Throwable e) {
												log.error(e);
											}
										} else {
											m2.add(to);
										}
									}
								}
							}
						} catch (Exception e) {
							log.error(e);
						}
					} catch (Exception e) {
						// The message is assembled from two Confis strings around the slot number.
						log.error(Confis.get().getString("57") + slot + Confis.get().getString("58"), e);
					}
				}
			}
			m = new TKManagerPKCS11[m2.size()];
			m = m2.toArray(m);
			if (type == PKCS11Type.VAULT_HSM) {
				if (m.length > 0) {
					ArrayList<USB> usbs = TKManagerSMI.listUSBs();
					if (usbs.size() == m.length) {
						for (int j = 0; j < m.length; j++)
							((TKManagerVaultP11) m[j]).setLetterUnit(usbs.get(j).getMountPoint());
					}
				}
			}
		}
		return m;
	}

	/**
	 * Fetches the module from PKCS11ModuleFactory and creates the manager without taking any lock.
	 */
	public TKManagerPKCS11 getPKCS11Instance(PKCS11Type type, long slot) throws KeyStoreException, IOException {
		return getPKCS11Instance(PKCS11ModuleFactory.getP11(type), type, slot);
	}

	/**
	 * Maps each PKCS11Type to its concrete manager class and returns null for a type without a
	 * case. Constructor exceptions pass to the caller.
	 */
	public TKManagerPKCS11 getPKCS11Instance(P11Manager p11, PKCS11Type type, long slot) throws KeyStoreException, IOException {
		switch (type) {
		case ANFP11:
			return new TKManagerANFP11(p11, slot);
		case VAULT_HSM:
			return new TKManagerVaultP11(p11, slot);
		case Bit4id:
			return new TKManagerBit4id(p11, slot);
		case ST:
			return new TKManagerST(p11, slot);
		case DNI:
			return new TKManagerDNI(p11, slot);
		case IDEMIA:
			return new TKManagerIDEMIA(p11, slot);
		case SafeNet:
			return new TKManagerSafeNet(p11, slot);
		default:
			return null;
		}
	}

	/**
	 * Returns an array parallel to the present-token slot list, with null wherever the slot
	 * description is rejected; acceptTokenInfo is not applied. It takes only the type lock, does
	 * not wait, and returns null if the failure came before the array was allocated.
	 */
	public static CK_TOKEN_INFO[] getTokenInfos(PKCS11Type type) {

		long[] c_GetSlotList = null;
		CK_SLOT_INFO[] slotInfos = null;
		CK_TOKEN_INFO[] tokenInfos = null;

		P11Manager p11i = PKCS11ModuleFactory.getP11(type);
		try (Locker locker = TKManagerPKCS11.getLocker(type).acquireLock()) {
			p11i.finalizeP11();
			p11i.initialize();
			c_GetSlotList = p11i.GetSlotList(true);
			slotInfos = new CK_SLOT_INFO[c_GetSlotList.length];
			tokenInfos = new CK_TOKEN_INFO[c_GetSlotList.length];

			for (int i = 0; i < c_GetSlotList.length; i++) {
				slotInfos[i] = p11i.getSlotInfo(c_GetSlotList[i]);
				String slotDesc = new String(slotInfos[i].slotDescription);
				if (acceptTokenDescription(type, slotDesc)) {
					tokenInfos[i] = p11i.getTokenInfo(c_GetSlotList[i]);
				}
			}
		} catch (IOException | PKCS11Exception e) {
			log.error(e);
		}
		return tokenInfos;
	}

	/**
	 * Passes no PIN map, no default PIN and usePIN false, so each accepted token becomes an
	 * unconnected TKManagerLinuxST.
	 */
	public TKManagerLinuxST[] getSTLinuxManagers() {
		return getSTLinuxManagers(null, null, false);
	}

	public TKManagerServerST[] getSTServerManagers(Map<String, char[]> pinXSerial, char[] defaultPin) {
		// With usePIN true an element is added only when a PIN was found, and that element is
		// always a TKManagerServerST, so the cast below holds for every entry.
		TKManagerLinuxST[] stLinuxManagers = getSTLinuxManagers(pinXSerial, defaultPin, true);
		TKManagerServerST[] stServerManagers = null;
		if (stLinuxManagers != null) {
			stServerManagers = new TKManagerServerST[stLinuxManagers.length];
			for (int i = 0; i < stLinuxManagers.length; i++) {
				stServerManagers[i] = (TKManagerServerST) stLinuxManagers[i];
			}
		}
		return stServerManagers;
	}

	/**
	 * Unlike the Windows scans, this initializes the module without finalizing it first, takes
	 * only the ST type lock, and does not wait before listing slots. Failures for a single slot
	 * are logged in the second loop without stopping the rest.
	 */
	public TKManagerLinuxST[] getSTLinuxManagers(Map<String, char[]> pinXSerial, char[] defaultPin, boolean usePIN) {
		log.info("TKManagerServerST.getManagers()");

		TKManagerLinuxST[] m = new TKManagerLinuxST[0];
		ArrayList<TKManagerLinuxST> mlist = null;

		long[] slots = null;
		CK_SLOT_INFO[] slotInfos = null;
		CK_TOKEN_INFO[] tokenInfos = null;

		PKCS11Type type = PKCS11Type.ST;
		P11Manager p11i = PKCS11ModuleFactory.getP11(type);
		try (Locker locker = TKManagerPKCS11.getLocker(type).acquireLock()) {
			p11i.initialize();
			slots = p11i.GetSlotList(true);
			log.info("slots de " + type.name() + ": " + slots.length);
			slotInfos = new CK_SLOT_INFO[slots.length];
			tokenInfos = new CK_TOKEN_INFO[slots.length];
			for (int i = 0; i < slots.length; i++) {
				slotInfos[i] = p11i.getSlotInfo(slots[i]);
				log.info("slotInfos[" + i + "]:\n" + slotInfos[i]);
				String slotDesc = new String(slotInfos[i].slotDescription);
				if (acceptTokenDescription(type, slotDesc)) {
					log.info("aceptado " + slotDesc);
					tokenInfos[i] = p11i.getTokenInfo(slots[i]);
					log.info("tokenInfos[" + i + "]:\n" + tokenInfos[i]);
				}
			}
		} catch (IOException | PKCS11Exception e) {
			log.error(e);
		}
		if (slots != null) {
			mlist = new ArrayList<TKManagerLinuxST>(slots.length);
			for (int i = 0; i < slots.length; i++) {
				long slot = slots[i];
				log.info(slot);
				try {
					CK_SLOT_INFO c_GetSlotInfo = slotInfos[i];
					String slotDesc = new String(c_GetSlotInfo.slotDescription);
					if (acceptTokenDescription(type, slotDesc)) {
						log.info("slot " + i + " con descripcion: " + slotDesc + " Aceptado para el tipo: " + type.name());
						CK_TOKEN_INFO c_GetTokenInfo = tokenInfos[i];
						String serial = new String(c_GetTokenInfo.getSerialNumber());
						if (!serialLocked.contains(serial)) {
							String str = slotDesc;
							int id = str.indexOf("|id=");
							if (id != -1) {
								String sid = str.substring(id + 4);
								log.info(sid);
							}
							try {
								char[] pin = null;

								// The PIN comes from the per-serial map, falling back to
								// defaultPin. With map {"A": p1} and default d, serial "A" gets p1
								// and any other serial gets d.
								if (pinXSerial == null || ((pin = pinXSerial.get(serial)) == null)) {
									pin = defaultPin;
								}
								// A null PIN with usePIN false gives an unconnected manager; with
								// usePIN true the token is only logged and left out.
								if (pin != null) {
									// si se proporciona dicho pin, el dispositivo se debe conectar.
									mlist.add(new TKManagerServerST(p11i, slot, pin));
								} else {
									if (!usePIN) { // si no se pide pin, se inicia sin conectar
										mlist.add(new TKManagerLinuxST(p11i, slot));
									} else {
										log.info("no se ha indicado pin para el dispositivo ST " + serial);
									}
								}
							} catch (PINLOCKEDException e) {
								log.error(e);
								serialLocked.add(serial);
							} catch (KeyStoreException e) {
								log.error(e);
							}
						}
					} else {
						log.info("no se acepta la descripcion " + slotDesc);
					}
				} catch (Exception e) {
					log.error(e);
				}
			}
		} else {
			log.info("slotList=null");
		}
		if (mlist != null) {
			m = new TKManagerLinuxST[mlist.size()];
			mlist.toArray(m);
		}
		return m;
	}

	public TKManagerRemote getTrayIconInstance() {

		// Tomar los últimos datos de login de válidos en la aplicación servidora.

		return updateTrayIconInstance(null, centralServerController);
	}

	/**
	 * Queries the local auth server on every call. A missing response, a failed result or an empty
	 * user or password returns null, dropping the previous instance.
	 */
	public TKManagerRemote updateTrayIconInstance(TKManagerRemote previous, CentralServerController controller) {
		TKManagerRemote instance = previous;
		TrayIconUserLogin login = TrayIconClient.loginToLocalAuthServer();
		// si no hay respuesta, no instanciar nada
		if (login == null || !login.isResult() || !login.isLogin() || login.getUserId() == null || login.getUserPassword() == null
				|| login.getUserId().isEmpty() || login.getUserPassword().isEmpty()) {
			return null;
		}
		String user = login.getUserId();
		String pass = login.getUserPassword();
		if (user != null && pass != null) {
			// Si no se ha instanciado o el objeto ya existía y el login ha
			// cambiado.
			if (previous == null || !pass.equals(previous.getPass()) || !user.equals(previous.getUserId()))
				// nuevo objeto con nuevas credenciales
				try {
					controller.setUser(user);
					controller.setPassword(pass);
					instance = new TKManagerRemote(controller, true);
				} catch (Exception e) {
					log.error(e);
				}
		}
		return instance;
	}

	/**
	 * Types without a case, such as P11_DNI and P11_IDEMIA, fall to the default and share the
	 * "othertype" locker with SERVER. The SMI locker has the same name as the one the SMI scans
	 * acquire.
	 */
	public static Locker getLocker(ManagerType type) {
		switch (type) {
		case P11_VAULT:
			return TKManagerPKCS11.getLocker(PKCS11Type.VAULT_HSM);
		case P11_ANF:
			return TKManagerPKCS11.getLocker(PKCS11Type.ANFP11);
		case P11_ST:
			return TKManagerPKCS11.getLocker(PKCS11Type.ST);
		case P11_BIT4ID:
			return TKManagerPKCS11.getLocker(PKCS11Type.Bit4id);
		case P11_SAFENET:
			return TKManagerPKCS11.getLocker(PKCS11Type.SafeNet);
		case PLUGSIGN:
			return LockerImpl.get("p&s");
		case SMI:
			return LockerImpl.get("smi");
		case WINDOWS:
			return LockerImpl.get("windows");
		case SERVER:
		default:
			return LockerImpl.get("othertype");
		}
	}
}
