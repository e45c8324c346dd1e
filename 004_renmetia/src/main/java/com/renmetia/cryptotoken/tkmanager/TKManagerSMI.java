/*
 * Keeps a Bouncy Castle UBER key store inside a reserved-area file (appmgmts.dll) on SMI USB
 * drives, reached through the native SMILink. The file is a buffer of random bytes. At offset 5600
 * it holds a 4-byte big-endian length followed by an alias/serial map, and at offset 12600 a
 * 4-byte length followed by the serialized key store. The drive UUID is the key store password.
 * createStores writes a fresh file with an empty store to each eligible drive, loadStore reads the
 * buffer back, and saveStore rewrites both regions inside the existing buffer. loadStore and
 * saveStore hold a lock named after the drive letter while they read and write.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.KeyPairException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.controller.impl.AuthHandlerImpl;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.usb.USBFactory;
import com.renmetia.cryptotoken.utils.DatosPersonales;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import link.DiskStatus;
import link.SMILink;

public class TKManagerSMI extends TKManagerAbstract {
	private static final Logger log = Logger.getLogger(TKManagerSMI.class);
	private static final String KEYSTORE_TYPE = "UBER";
	/**
	 * Key store password; the loading constructor sets it to the drive UUID, while the private
	 * constructor leaves it empty.
	 */
	private String passwordStore = "";
	private String storePath;

	public static final String FILE = "appmgmts.dll";

	/**
	 * A single native link shared by all instances and static helpers.
	 */
	public static final SMILink link = new SMILink();

	/**
	 * Builds an instance without loading anything; createStore uses it only to call saveStore with
	 * explicit arguments.
	 */
	private TKManagerSMI(String unitUUID) {
		this.usb = USBFactory.newUSB("", unitUUID);
	}

	protected TKManagerSMI(USB unit, String path) {
		this.usb = unit;
		this.storePath = path;
		this.passwordStore = unit.getUUID();

		// Because loading happens here, a failed read surfaces from the constructor as
		// ANFKeyStoreException.
		loadStore(unit, path);
	}

	public static void createStores() throws FileNotFoundException, IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException {
		AgregarProveedor.agregarBouncyCastleProvider();
		ArrayList<USB> usbs = listUSBs();
		for (USB usb : usbs) {
			// A failure on one drive is logged so the remaining drives are still processed.
			try {
				createStore(usb);
			} catch (Exception e) {
				log.error(e);
			}

		}
	}

	public static void createStore(USB usb) throws Exception {
		// copyFile runs here and again in createStore(usb, ks), so the file is written with fresh
		// random bytes before the empty store is saved into it.
		if (copyFile(usb, FILE)) {
			KeyStore store = createEmptyKeyStore(usb);
			createStore(usb, store);
		}
	}

	public static KeyStore createEmptyKeyStore(USB usb) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE, "BC");
		store.load(null, usb.getUUID().toCharArray());
		return store;
	}

	public static void createStore(USB usb, KeyStore ks) throws Exception {
		if (copyFile(usb, FILE)) {
			TKManagerSMI tk = new TKManagerSMI(usb.getUUID());

			// The UUID is passed explicitly because this instance's passwordStore is empty.
			tk.saveStore(usb, FILE, ks, usb.getUUID());
		}
	}

	public static boolean copyFile(USB usb, String file) throws FileNotFoundException, IOException {
		SecureRandom sec = new SecureRandom(new byte[] {(byte) System.nanoTime()});
		// The size is 164000 plus 0 to 999, giving a file of 164000 to 164999 bytes, well past
		// both data offsets.
		byte[] buffer = new byte[164000 + sec.nextInt(1000)];
		sec.nextBytes(buffer);
		// Returns the link's success flag; false means no store is created.
		return link.writeFileFromBufferToReserv(usb.getLetter(), buffer, file, "");
	}

	private void loadStore(USB unit, String path) {
		try {
			this.usb = unit;
			AgregarProveedor.agregarBouncyCastleProvider();
			this.store = KeyStore.getInstance(KEYSTORE_TYPE, "BC");
			storePath = path;

			char letter = unit.getLetter();

			// The lock covers the read, the parse and any PUK rewrite, and try-with-resources
			// releases it.
			try (LockerImpl lock = getLocker(letter).acquireLock()) {
				if (link.checkReservFileExist(letter, storePath)) {
					byte[] buffer = link.readFileReservToBuffer(letter, storePath, "", "");

					long aliasSerialMapPoint = getAliasSerialMapPoint();
					boolean doUpdate = false;
					// Example: bytes 00 00 01 2C at offset 5600 give a map length of 300, read
					// from 5604 through 5903.
					int mapLength = getInt(buffer, (int)aliasSerialMapPoint);
					aliasSerialMapPoint += 4;

					// The map must be non-empty and end before the key store region; with the
					// pointer now at 5604, its length must stay below 6996 bytes. Otherwise the
					// map is rebuilt from PUKs the user enters.
					if (mapLength > 0 && (mapLength < (getAccessPoint() - aliasSerialMapPoint))) {
						byte[] aliasSerialMapBytes = new byte[mapLength];
						System.arraycopy(buffer, (int)aliasSerialMapPoint, aliasSerialMapBytes, 0, mapLength);
						loadAliasSerialMap(aliasSerialMapBytes);
					} else {
						doUpdate = true;
					}

					long accessPoint = getAccessPoint();

					if (buffer.length > accessPoint + 4) {
						// Reads the store length from 12600 to 12603; the post-increments leave
						// accessPoint at 12604, where the store bytes begin.
						int storeLength = getInt(buffer[(int)(accessPoint++)], buffer[(int)(accessPoint++)], buffer[(int)(accessPoint++)], buffer[(int)(accessPoint++)]);

						// A zero, negative or oversized length is treated as no store, and an
						// empty key store is loaded.
						if (storeLength <= 0 || (storeLength > buffer.length - getAccessPoint())) {
							store.load(null, null);
						} else {
							if (buffer.length > accessPoint + storeLength) {
								byte[] data = Arrays.copyOfRange(buffer, (int)accessPoint, (int)accessPoint + storeLength);
								ByteArrayInputStream dataInput = new ByteArrayInputStream(data);
								store.load(dataInput, this.passwordStore.toCharArray());
							}
						}
					}

					if (doUpdate) {
						// Runs after the store is loaded, because the PUK prompts walk its
						// aliases.
						updatePUKData(buffer, store, getAliasSerialMapPoint(), unit.getLetter(), storePath);
					}
				} else {
					// A drive without the reserved file gets an empty in-memory store, and nothing
					// is written.
					store.load(null, null);
				}
			}
		} catch (Exception e) {
			throw new ANFKeyStoreException("ERR_SMI_STORE_LOAD", e);
		}
	}

	/**
	 * Prompts for the PUK of each stored certificate and records it in the alias/serial map under
	 * the serial of the chain's end-entity certificate. A failure for one alias is logged and the
	 * rest continue. The rebuilt map is then written at 5600 into the same buffer, and the whole
	 * buffer is written back; any error there is only logged.
	 */
	private void updatePUKData(byte[] buffer, KeyStore keyStore, long aliasSerialMapPoint, char letter, String path) {
		log.info("updatePUKData");
		try {
			Enumeration<String> aliases = keyStore.aliases();

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				try {
					Certificate[] certChain = keyStore.getCertificateChain(alias);
					X509Certificate[] chain = CertUtils.sortChain(CertUtils.toX509(certChain));

					String title = Confis.get().getString("insertPUKofCert");
					String serial = chain[CertUtils.getFinalCert(chain)].getSerialNumber().toString();
					String id = getPukId(serial, alias);

					updateAliasSerialMap(alias, serial, new String(KeyBoardHandler.getPasswordForCertificates(id, chain, title, true, true, getAuthHandler(alias))), null);
				} catch (Exception e1) {
					log.error(e1);
				}
			}

			byte[] aliasSerialMapBytes = saveAliasSerialMap();

			byte[] bytes = toBytes(aliasSerialMapBytes.length);
			System.arraycopy(bytes, 0, buffer, ((int)aliasSerialMapPoint), bytes.length);
			System.arraycopy(aliasSerialMapBytes, 0, buffer, ((int)getAliasSerialMapPoint() + 4), aliasSerialMapBytes.length);

			link.writeFileFromBufferToReserv(letter, buffer, path, "");
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * Reads four bytes from start as a big-endian int; the caller must keep start + 3 inside buf.
	 */
	public static final int getInt(byte[] buf, int start) throws IOException
	{
		return getInt(buf[start], buf[start + 1], buf[start + 2], buf[start + 3]);

	}

	public static final int getInt(byte b1, byte b2, byte b3, byte b4) throws IOException
	{
		// Each byte is mapped to 0..255; for example (byte) 0xC8, which is -56, becomes 200.
		int ch1 = b1 < 0 ? 256 + b1 : b1;
		int ch2 = b2 < 0 ? 256 + b2 : b2;
		int ch3 = b3 < 0 ? 256 + b3 : b3;
		int ch4 = b4 < 0 ? 256 + b4 : b4;
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		// Big-endian combination: 00 00 01 2C gives 256 + 44 = 300.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	/**
	 * Inverse of getInt: 300 becomes {0, 0, 1, 44}.
	 */
	public static final byte[] toBytes(int v) throws IOException
	{
	    return new byte[] {
	    		(byte) ((byte) (v >>> 24) & 0xFF),
	    		(byte) ((byte) (v >>> 16) & 0xFF),
	    		(byte) ((byte) (v >>> 8) & 0xFF),
	    		(byte) ((byte) (v >>> 0) & 0xFF)
	    };
	}

	public static ArrayList<USB> listUSBs() {

		ArrayList<USB> usbs = new ArrayList<>();

		// Each char of sysInfo is treated as a drive letter.
		char[] sysInfo = link.getSysInfo(null, null);

		char[] cdromLetter = link.getCDROMLetter();

		String str = cdromLetter == null ? "" : new String(cdromLetter);

		for (int i = 0; i < sysInfo.length; i++) {
			// Letters reported as CD-ROM drives are skipped.
			if (str.contains(sysInfo[i] + "")) {
				continue;
			}

			DiskStatus dm = link.getDiskCurrentMode(sysInfo[i]);

			// Only drives with a non-zero reserved-area address are returned; the path is the
			// letter, a colon and the separator, such as E:\ on Windows.
			if (dm.reservAreaLBA != 0) {
				try {
					String path = sysInfo[i] + ":" + File.separator;

					usbs.add(USBFactory.newUSB(path, getSerialForSMI(path)));
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
		if (sysInfo.length == 0) {
		}

		return usbs;
	}

	public static String getSerialForSMI(String unit) throws IOException
	{
		// The native serial is parsed as hexadecimal and returned in decimal; for example 1A3F
		// becomes 6719.
		return new BigInteger(link.getSerialNumber(unit.charAt(0)), 16).toString();
	}

	public void saveStore() {
		saveStore(this.usb, FILE, this.store, passwordStore);
	}

	public void saveStore(USB unit, String path, KeyStore keystore, String passwordStore) {
		if (path == null) {
			return;
		}

		char letter = unit.getLetter();

		try (LockerImpl lock = getLocker(letter).acquireLock()) {
			// If the reserved file does not exist, nothing is written and no error is raised;
			// copyFile must create the file first.
			if (link.checkReservFileExist(letter, path)) {
				byte[] buffer = link.readFileReservToBuffer(letter, path, "", "");

				// Both regions are overwritten inside the buffer that was read, so the random
				// bytes around them and the buffer length are kept.
				byte[] aliasSerialMapBytes = saveAliasSerialMap();

				byte[] bytes = toBytes(aliasSerialMapBytes.length);
				System.arraycopy(bytes, 0, buffer, (int)getAliasSerialMapPoint(), bytes.length);
				System.arraycopy(aliasSerialMapBytes, 0, buffer, (int)getAliasSerialMapPoint() + 4, aliasSerialMapBytes.length);

				ByteArrayOutputStream storeDataStream = new ByteArrayOutputStream();
				keystore.store(storeDataStream, passwordStore.toCharArray());

				byte[] storeData = storeDataStream.toByteArray();

				bytes = toBytes(storeData.length);
				long accessPoint = getAccessPoint();
				System.arraycopy(bytes, 0, buffer, (int)accessPoint, bytes.length);
				// The serialized store is placed at 12604 and must fit in the buffer; otherwise
				// arraycopy throws and the save fails as ERR_SAVE_STORE.
				System.arraycopy(storeData, 0, buffer, (int)(accessPoint + bytes.length), storeData.length);

				link.writeFileFromBufferToReserv(letter, buffer, path, "");
			}
		} catch (Exception e) {
			throw new ANFKeyStoreException("ERR_SAVE_STORE", e);
		}
	}

	public String getPrPath() {
		return null;
	}

	public PublicKey getPublicKey(String alias) {
		try {
			return this.store.getCertificate(alias).getPublicKey();
		} catch (KeyStoreException e) {
			throw new ANFCertificateException();
		}
	}

	@Override
	protected boolean supportPUK() {
		return true;
	}

	@Override
	protected String getImportTitle(String alias) {
		String p = Confis.get().getString("importAlias") + Confis.get().getString("importAliasSMI") + getUSB().getLetter();
		return p;
	}

	public void reloadToken() {
		loadStore(this.usb, this.storePath);
	}

	public void resetToken() {
		throw new UnsupportedOperationException(Confis.get().getString("30"));
	}

	public String getSerialNumberToken() {
		return this.usb != null ? this.usb.getUUID() : null;
	}

	/**
	 * Writes a PKCS12 file protected by the given password, holding the alias's private key and
	 * only its own certificate, not the chain, under the certificate subject's CN.
	 */
	public void export(String alias, String password, File outputFile) throws Exception {
		try {
			// recuperamos la clave privada del token origen ("this")
			PrivateKey clavePrivadaOrigen = this.getPrivateKeyStore(alias);
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			keyStore.load(null, null);
			Certificate certificate = this.store.getCertificate(alias);
			X509Certificate mainCert = (X509Certificate) certificate;
			X500Principal datosPersonales = mainCert.getSubjectX500Principal();
			DatosPersonales dpSubject = new DatosPersonales(datosPersonales);
			String cn = dpSubject.getCN();
			Certificate[] cert = new Certificate[1];
			cert[0] = certificate;
			keyStore.setKeyEntry(cn, clavePrivadaOrigen, null, cert);
			FileOutputStream out = new FileOutputStream(outputFile);
			keyStore.store(out, password.toCharArray());
			out.close();

		} catch (NoSuchProviderException | IOException | CertificateException ex) {
			log.error(ex);
			throw ex;
		}
	}

	public String getPassword() {
		return this.passwordStore;
	}

	public String getStorePath() {
		return this.storePath;
	}

	protected KeyPair generateKeyPair(int keySize) {
		try {
			// The RSA pair comes from the same provider as the key store.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", this.store.getProvider());
			kpg.initialize(keySize);
			return kpg.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new KeyPairException(e);
		}
	}

	// Offset in the reserved file where the keystore length and data start
	private static long getAccessPoint() {
		return 12600;
	}

	// Offset in the reserved file where the alias/serial map length and data start
	private static long getAliasSerialMapPoint() {
		return 5600;
	}

	@Override
	public USB getUSB() {
		return this.usb;
	}

	public LockerImpl getLocker() {
		return LockerImpl.get("smi-" + this.usb.getLetter());
	}

	/**
	 * Uses the same lock name as the instance getLocker, so static and instance access to a drive
	 * share one lock.
	 */
	public static LockerImpl getLocker(char letter) {
		return LockerImpl.get("smi-" + letter);
	}

	/*
	 * Borrar el certificado del almacen origen en caso de clave SMI
	 */
	@Override
	public void removeCertificate(String alias) throws Throwable {
		// The removal and the save happen only when a private key exists for the alias; otherwise
		// the call does nothing.
		PrivateKey pk = this.getPrivateKey(alias);
		if(pk!=null) {
			super.removeCertificate(alias);
			this.saveStore();
		}
	}

	@Override
	public AuthHandler getAuthHandler(Object... data) {
		// The first argument, if any, is turned into a string and used as the alias; with no
		// arguments the handler gets a null alias.
		String alias = null;
		if(data != null && data.length>0) {
			alias = data[0].toString();
		}
		return new AuthHandlerImpl(this, alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return this.getPrivateKeyStore(alias);
	}

	@Override
	public boolean isSignatureStore() {
		return false;
	}
}
