/*
 * Lists the crypto-token stores of every manager type the factory reports active, groups those
 * stores into devices, and collects the certificates they hold. It also passes signing and
 * decryption to the token that owns a certificate. All certificate listing ends in the private
 * getCertificates(ANFCryptoToken, String, CertFilter), which walks each token slot, then its
 * aliases, then its chains. Device listing fills a TreeMap keyed by USB mount point or store
 * serial through a fixed sequence of add*Device helpers, each of which fetches a token from the
 * factory. A failure in one helper is logged and skipped, so the other helpers still run. The only
 * shared state is the factory passed to the constructor.
 */
package com.renmetia.cryptotoken.impl;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.ANFCryptoTokenFactory;
import com.renmetia.cryptotoken.DeviceManager;
import com.renmetia.cryptotoken.device.CertificateInfo;
import com.renmetia.cryptotoken.device.DeviceInfo;
import com.renmetia.cryptotoken.device.StoreInfo;
import com.renmetia.cryptotoken.device.impl.CertificateInfoImpl;
import com.renmetia.cryptotoken.device.impl.DeviceInfoImpl;
import com.renmetia.cryptotoken.device.impl.LinkedStoreInfoImpl;
import com.renmetia.cryptotoken.device.impl.StoreInfoImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.utils.CertFilter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class DeviceManagerImpl implements DeviceManager {

  private static final Logger log = Logger.getLogger(DeviceManagerImpl.class);
  /**
   * Source of token instances and of the active/inactive check for each ManagerType. Every lookup
   * in this class goes through it.
   */
  private ANFCryptoTokenFactory factory;

  public DeviceManagerImpl(ANFCryptoTokenFactory factory) {
    this.factory = factory;
  }

  @Override
  public List<CertificateInfo> getCertificates() {
    return getCertificates(null, true);
  }

  @Override
  public List<CertificateInfo> getCertificatesExcluding(ManagerType... types) {
    return getCertificates(null, false, types);
  }

  @Override
  public List<CertificateInfo> getCertificatesIncluding(ManagerType... types) {
    return getCertificates(null, true, types);
  }

  /**
   * The include flag and the types decide which active types are scanned. With include=true and no
   * types, every active type is scanned; the same holds for include=false and no types, because
   * include != contains(type) is false != false. With include=true and {P11_DNI}, only P11_DNI is
   * scanned. With include=false and {P11_DNI}, every active type except P11_DNI is scanned.
   */
  @Override
  public List<CertificateInfo> getCertificates(CertFilter filter, boolean include, ManagerType... types) {
    // Map the types for better/faster lookup
    TreeSet<ManagerType> typesSet = new TreeSet<>();
    if (types != null && types.length > 0) {
      for (int i = 0; i < types.length; i++) {
        typesSet.add(types[i]);
      }
    }
    ManagerType[] allTypes = ManagerType.values();
    ArrayList<CertificateInfo> certs = new ArrayList<>();
    for (int i = 0; i < allTypes.length; i++) {
      ManagerType type = allTypes[i];
      if (factory.isActiveType(type)) {
        if (!typesSet.isEmpty() || !include) {
          if (include != typesSet.contains(type)) {
            // Omit these types
            continue;
          }
        }
        // A null serial means every slot of the type's token is read, and the filter is applied to
        // each end certificate.
        List<CertificateInfo> certsForType = getCertificates(type, null, filter);
        certs.addAll(certsForType);
      }
    }
    return certs;
  }

  @Override
  public List<CertificateInfo> getCertificates(DeviceInfo dev, CertFilter filter) {
    // Each store's serial limits the scan to that store's slot. The token is looked up again from
    // the factory by type, not taken from the store.
    List<StoreInfo> stores = dev.getStores();
    ArrayList<CertificateInfo> certs = new ArrayList<>();
    for (StoreInfo st : stores) {
      List<CertificateInfo> certsOfStore = getCertificates(st.getType(), st.getSerial(), filter);
      certs.addAll(certsOfStore);
    }
    return certs;
  }

  /**
   * Returns null when the type is inactive. Returns an empty list when getInstance or the listing
   * throws, because Throwable is caught here and only logged.
   */
  public List<CertificateInfo> getCertificates(ManagerType type, String serial, CertFilter filter) {
    List<CertificateInfo> certs = null;
    if (factory.isActiveType(type)) {
      try {
        ANFCryptoToken ins = factory.getInstance(type);
        certs = getCertificates(ins, serial, filter);
      } catch (Throwable e) {
        log.error(e);
        // Return an empty list
        certs = new ArrayList<>();
      }
    }
    return certs;
  }

  @Override
  public List<CertificateInfo> getCertificatesAllDevices() {
    List<DeviceInfo> devices = getDevices();
    return getCertificatesDevices(devices);
  }

  @Override
  public List<CertificateInfo> getCertificatesDevices(List<DeviceInfo> devices) {
    List<CertificateInfo> certs = new ArrayList<>();
    for (DeviceInfo deviceInfo : devices) {
      // Delegates to the single-device overload, which uses the token already held by each store
      // and applies no filter.
      List<CertificateInfo> certificates = getCertificates(deviceInfo);
      certs.addAll(certificates);
    }
    return certs;
  }

  @Override
  public List<CertificateInfo> getCertificates(DeviceInfo device) {
    List<CertificateInfo> certs = new ArrayList<>();
    List<StoreInfo> stores = device.getStores();
    for (StoreInfo storeInfo : stores) {
      // Uses the store's own token instance, so it works without the factory. The serial limits
      // the scan to that store's slot.
      List<CertificateInfo> certificates = getCertificates(storeInfo.getToken(), storeInfo.getSerial(), null);
      certs.addAll(certificates);
    }

    return certs;
  }

  @Override
  public List<CertificateInfo> getCertificates(StoreInfo store) {
    return getCertificates(store.getToken(), store.getSerial(), null);
  }

  @Override
  public List<CertificateInfo> getCertificates(ANFCryptoToken ins) {
    return getCertificates(ins, null, null);
  }

  /**
   * Core certificate scan, used by every other certificate method. A null token gives an empty
   * list, and a null serial matches every slot. For each alias with a chain,
   * CertUtils.getFinalCert picks the index of the certificate to report; -1 skips that alias. An
   * exception inside a slot is logged, which drops the remaining aliases of that slot, but the
   * later slots are still scanned.
   */
  private List<CertificateInfo> getCertificates(ANFCryptoToken ins, String serial, CertFilter filter) {
    List<CertificateInfo> certs = new ArrayList<CertificateInfo>();
    if (ins != null) {
      // getTokenCount is evaluated again on each pass, and j is the slot index that
      // getSerialNumberToken converts to a serial.
      for (int j = 0; j < ins.getTokenCount(); j++) {
        try {
          String sn = ins.getSerialNumberToken(j);
          if (serial != null && !serial.equals(sn)) {
            continue;
          }
          Enumeration<String> aliases = ins.getAlias(sn);
          while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate[] chain = ins.getCertificateChain(sn, alias);
            if (chain != null) {
              int ci = CertUtils.getFinalCert(chain);
              if (ci != -1) {
                X509Certificate cert = chain[ci];
                // This continue advances the while loop to the next alias, not to the next slot.
                if (filter != null && !filter.accept(cert))
                  continue;
                // Records the slot serial sn and the token itself, so sign and decrypt can later
                // reach the same slot without asking the factory.
                CertificateInfo cinfo = new CertificateInfoImpl(ins.getType(), ins.getUSB(sn), ins.getStoreName(sn), sn, alias, chain, cert, ins);
                certs.add(cinfo);
              }
            }
          }
        } catch (Exception e) {
          log.error(e);
        }
      }
    }
    return certs;
  }

  @Override
  public List<DeviceInfo> getDevices() {
    // With an empty exclusion set, checkIfListDevice passes for every active type, so every active
    // type is listed.
    return getDevicesExcluding();
  }

  @Override
  public List<DeviceInfo> getDevicesExcluding(ManagerType... ommited) {
    boolean add = false;
    return getDevices(add, ommited);
  }

  @Override
  public List<DeviceInfo> getDevicesIncluding(ManagerType... ignored) {
    boolean add = true;
    return getDevices(add, ignored);
  }

  /**
   * Each add* helper receives the same map and mode. The order of the calls matters:
   * addSMIVaultDevice runs before addVaultOnlyDevice, so a vault store whose serial is already
   * keyed by a linked store is added to that USB device instead of creating a new one. The result
   * follows the sorted key order of the TreeMap.
   */
  private ArrayList<DeviceInfo> getDevices(boolean add, ManagerType... ignored) {
    // Devices keyed by their identifier (USB mount point or store serial number)
    TreeMap<String, DeviceInfo> devs = new TreeMap<>();
    TreeSet<ManagerType> filterSet = new TreeSet<>();
    // A varargs call with no arguments gives an empty array, so the loop then adds nothing.
    for (int i = 0; i < ignored.length; i++) {
      filterSet.add(ignored[i]);
    }
    addWindowsDevice(devs, filterSet, add);
    addServerDevice(devs, filterSet, add);

    // These two types group their stores by USB mount point. They share one helper that takes the
    // type as a parameter.
    ManagerType[] types = new ManagerType[] { ManagerType.P11_ANF, ManagerType.PLUGSIGN };
    for (int t = 0; t < types.length; t++) {
      ManagerType usbType = types[t];
      addUsbDevice(devs, filterSet, add, usbType);
    }

    addSMIVaultDevice(devs, filterSet, add);
    addVaultOnlyDevice(devs, filterSet, add);
    addBit4Device(devs, filterSet, add);
    addSafeNetDevice(devs, filterSet, add);
    addSTDevice(devs, filterSet, add);
    addDNIDevice(devs, filterSet, add);
    addIDEMIADevice(devs, filterSet, add);
    // a linked store keys its device twice: each device once
    return new ArrayList<>(new LinkedHashSet<>(devs.values()));
  }

  private void addSTDevice(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add) {
    if (checkIfListDevice(ManagerType.P11_ST, filterSet, add)) {
      try {
        ANFCryptoToken ins = factory.getInstance(ManagerType.P11_ST);
        addNonUsbStores(ins, devs);
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private void addBit4Device(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add) {
    if (checkIfListDevice(ManagerType.P11_BIT4ID, filterSet, add)) {
      try {
        ANFCryptoToken ins = factory.getInstance(ManagerType.P11_BIT4ID);
        addNonUsbStores(ins, devs);
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private void addIDEMIADevice(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add) {
    if (checkIfListDevice(ManagerType.P11_IDEMIA, filterSet, add)) {
      try {
        ANFCryptoToken ins = factory.getInstance(ManagerType.P11_IDEMIA);
        addNonUsbStores(ins, devs);
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }
  
  private void addDNIDevice(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add) {
    if (checkIfListDevice(ManagerType.P11_DNI, filterSet, add)) {
      try {
        ANFCryptoToken ins = factory.getInstance(ManagerType.P11_DNI);
        addNonUsbStores(ins, devs);
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private void addSafeNetDevice(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add) {
    if (checkIfListDevice(ManagerType.P11_SAFENET, filterSet, add)) {
      try {
        ANFCryptoToken ins = factory.getInstance(ManagerType.P11_SAFENET);
        addNonUsbStores(ins, devs);
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private void addVaultOnlyDevice(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add) {
    if (checkIfListDevice(ManagerType.P11_VAULT, filterSet, add)) {
      try {
        ANFCryptoToken hsm = factory.getInstance(ManagerType.P11_VAULT);
        addNonUsbStores(hsm, devs);
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private void addSMIVaultDevice(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add) {
    // The SMI helper checks only SMI's own active state and filter membership. Its branch below
    // then reads filterSet for P11_VAULT on its own, whatever the value of add.
    if (checkIfListDevice(ManagerType.SMI, filterSet, add)) {
      try {
        ANFCryptoToken ins = factory.getInstance(ManagerType.SMI);
        // For SMI tokens (USB), add either stores linked to VAULT tokens or plain SMI USB stores
        if (ins.getTokenCount() > 0) {
          if (!filterSet.contains(ManagerType.P11_VAULT)) {
            // P11_VAULT is fetched here without checking isActiveType. Any exception is caught
            // below and only logged.
            ANFCryptoToken hsm = factory.getInstance(ManagerType.P11_VAULT);
            addLinkedStores(devs, ins, hsm);
          } else {
            addUSBStores(ins, devs);
          }
        }
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private void addUsbDevice(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add, ManagerType usbType) {
    if (checkIfListDevice(usbType, filterSet, add)) {
      try {
        ANFCryptoToken ins = factory.getInstance(usbType);
        addUSBStores(ins, devs);
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private void addServerDevice(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add) {
    if (checkIfListDevice(ManagerType.SERVER, filterSet, add)) {
      try {
        ANFCryptoToken ins = factory.getInstance(ManagerType.SERVER);
        // Only a token with exactly one slot is listed. Zero or several slots add no device.
        if (ins.getTokenCount() == 1) {
          String serial = ins.getSerialNumberToken(0);
          addNonUsbStore(serial, ins, devs);
        }
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private void addWindowsDevice(TreeMap<String, DeviceInfo> devs, TreeSet<ManagerType> filterSet, boolean add) {
    if (checkIfListDevice(ManagerType.WINDOWS, filterSet, add)) {
      try {
        ANFCryptoToken ins = factory.getInstance(ManagerType.WINDOWS);
        // Same rule as the server store: only a single slot is listed, keyed by its own serial.
        if (ins.getTokenCount() == 1) {
          String serial = ins.getSerialNumberToken(0);
          addNonUsbStore(serial, ins, devs);
        }
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  private boolean checkIfListDevice(ManagerType type, TreeSet<ManagerType> filterSet, boolean add) {
    // In include mode a type must be in the set; in exclude mode it must be absent. For example,
    // with add=false and {SMI}, SMI gives false and P11_DNI gives true, provided P11_DNI is
    // active.
    return factory.isActiveType(type) && add == filterSet.contains(type);
  }

  private void addLinkedStores(TreeMap<String, DeviceInfo> devs, ANFCryptoToken ins, ANFCryptoToken hsm) {
    // Slots are paired by index: SMI slot i goes with vault slot i. If the counts differ, nothing
    // is linked, and the SMI stores are not added as plain USB stores either.
    if (hsm.getTokenCount() == ins.getTokenCount()) {
      for (int i = 0; i < ins.getTokenCount(); i++) {
        try {
          String serial = ins.getSerialNumberToken(i);
          String serialHSM = hsm.getSerialNumberToken(i);
          addLinkedStore(devs, ins, hsm, serial, serialHSM);
        } catch (Exception e) {
          log.error(e);
        }
      }
    }
  }

  private void addLinkedStore(TreeMap<String, DeviceInfo> devs, ANFCryptoToken ins, ANFCryptoToken hsm, String serial, String serialHSM) {
    // The device is found or created by the mount point of the SMI slot, so several linked stores
    // on one USB share a device.
    USB usb = ins.getUSB(serial);
    DeviceInfo dev = devs.get(usb.getMountPoint());
    if (dev == null) {
      dev = new DeviceInfoImpl(usb.getLetter());
      devs.put(usb.getMountPoint(), dev);
    }
    dev.getStores().add(new LinkedStoreInfoImpl(usb.getLetter(), ins.getType(), serial, ins, hsm, hsm.getType(), serialHSM, (char) 0));
    // Registers the same device under the vault serial as well. That is why one device can appear
    // under two keys, and why addNonUsbStore later appends the vault store here instead of
    // creating a new device.
    devs.put(serialHSM, dev);
  }

  /*
   * Adds stores which are not behind a USB mount point.
   * Each store is part of a single device, so the device identifier is the serial number of the store.
   * This is different than USB tokens, where the device identifier is a mount point (USB), a single USB device can have many stores.
   */
  private void addNonUsbStores(ANFCryptoToken ins, TreeMap<String, DeviceInfo> devs) {
    // A slot that throws is logged and skipped, and the remaining slots are still added.
    for (int i = 0; i < ins.getTokenCount(); i++) {
      try {
        String serial = ins.getSerialNumberToken(i);
        addNonUsbStore(serial, ins, devs);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /*
   * Add a new store to the devices.
   * Non-USB stores are uniquely identified by their serial numbers.
   */
  private void addNonUsbStore(String serial, ANFCryptoToken ins, TreeMap<String, DeviceInfo> devs) {
    // Each device and store has its unique Serial Number
    String cardIdentifierd = serial;
    DeviceInfo dev = devs.get(cardIdentifierd);
    if (dev == null) {
      // A non-USB device has no drive letter, so char 0 is used, matching the letter given to its
      // store below.
      dev = new DeviceInfoImpl((char) 0);
      devs.put(cardIdentifierd, dev);
    }
    // If the serial was already keyed, for example by a linked store, this store joins that
    // existing device.
    dev.getStores().add(new StoreInfoImpl((char) 0, ins.getType(), serial, ins));
  }

  /*
   * Add the stores of a USB token to the devices.
   * USB stores are grouped by their mount points.
   */
  private void addUSBStores(ANFCryptoToken ins, TreeMap<String, DeviceInfo> devs) {
    // As with non-USB stores, a failing slot is logged and the loop continues with the next one.
    for (int i = 0; i < ins.getTokenCount(); i++) {
      try {
        String serial = ins.getSerialNumberToken(i);
        addUSBStore(serial, ins, devs);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /*
   * Add a new store to the devices.
   * USB stores are identified by their USB mounting points.
   */
  private void addUSBStore(String serial, ANFCryptoToken ins, TreeMap<String, DeviceInfo> devs) {
    USB usb = ins.getUSB(serial);
    // Stores plugged at the same USB belong to the same device, so the device is identified by the mount point.
    String usbDeviceIdentifierd = usb.getMountPoint();
    DeviceInfo newDevice = devs.get(usbDeviceIdentifierd);
    if (newDevice == null) {
      // The first store seen on a mount point sets the device letter. Later stores on the same
      // mount point are appended to that device.
      newDevice = new DeviceInfoImpl(usb.getLetter());
      devs.put(usbDeviceIdentifierd, newDevice);
    }
    newDevice.getStores().add(new StoreInfoImpl(usb.getLetter(), ins.getType(), serial, ins));
  }

  @Override
  public byte[] sign(CertificateInfo certInfo, byte[] data, String algorithm) {
    // Uses the token instance captured when the CertificateInfo was built. The device serial and
    // alias select the slot and key that sign the data.
    ANFCryptoToken anf = certInfo.getToken();
    byte[] signData = anf.signData(certInfo.getDeviceSerialNumber(), certInfo.getAlias(), data, algorithm);
    return signData;
  }

  @Override
  public byte[] decrypt(CertificateInfo certInfo, byte[] data, String algorithm) {
    // Same routing as signing: the captured token, the slot serial and the alias select the key
    // that decrypts the data.
    ANFCryptoToken anf = certInfo.getToken();
    byte[] decryptedData = anf.decryptData(certInfo.getDeviceSerialNumber(), certInfo.getAlias(), data, algorithm);
    return decryptedData;
  }

}
