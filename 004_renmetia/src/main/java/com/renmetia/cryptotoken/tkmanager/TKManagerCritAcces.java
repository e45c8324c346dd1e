/*
 * Keeps a BouncyCastle keystore of type UBER inside a carrier file on a USB drive, at fixed
 * offsets. At offset 5600 sits a length-prefixed alias-to-serial map that holds PUK information,
 * and at offset 12600 sits the length-prefixed serialized keystore. The USB constructor reads both
 * sections through loadStore, and may prompt for missing PUKs and write the map back. The
 * mount-point constructor first fills a new carrier file with random bytes and starts with an
 * empty in-memory store. Changes reach disk only through saveStore, which rewrites both sections
 * in place. Imports from PKCS12 and exports to PKCS12 or JKS act on the in-memory store.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.CriticalAccesNotConnected;
import com.renmetia.cryptotoken.api.tkmanager.exception.KeyPairException;
import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.Files;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.controller.impl.AuthHandlerImpl;
import com.renmetia.cryptotoken.tkmanager.token.utils.CriticalAccesStore;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.usb.USBFactory;
import com.renmetia.cryptotoken.utils.DatosPersonales;
import com.renmetia.utils.OSUtils;
import com.renmetia.utils.SerialUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Uses the fields usb, store and aliasSerialMap, which are not declared here and so come from
 * TKManagerAbstract; every method reads or replaces them.
 */
public class TKManagerCritAcces extends TKManagerAbstract implements CriticalAccesStore {

	private static final Logger log = Logger.getLogger(TKManagerCritAcces.class);

	/**
	 * Every keystore built here with the BC provider uses this type: the main store, the store
	 * from extractStore and the store that logWrongPassError reads back.
	 */
	private static final String KEYSTORE_TYPE = "UBER";
	private String passwordStore = "";
	/**
	 * The carrier file that holds both sections; saveStore, reloadToken and logWrongPassError all
	 * read or write it.
	 */
	private File storePath;

	private static final char SEPARATOR_CHAR = File.separatorChar;
	public static final String PLUGSIGN = "PlugAndSign";
	public static final String CRITICALACCES = "CriticalAcces";

	public static final String DIR = "jre"+ SEPARATOR_CHAR + "bin";
	public static final String FILE = "appmgmts.dll";
	/**
	 * Relative to a mount point; with '\\' as separator this gives
	 * PlugAndSign\\jre\\bin\\appmgmts.dll.
	 */
	public static final String RUTA_PS = PLUGSIGN + SEPARATOR_CHAR + DIR + SEPARATOR_CHAR + FILE;
	public static final String RUTA_CA = CRITICALACCES + SEPARATOR_CHAR + DIR + SEPARATOR_CHAR + FILE;

	/**
	 * Constructor
	 * @param usb
	 * @param path
	 * @throws Exception
	 */
	public TKManagerCritAcces(USB usb, File path) throws Exception {
		super();
		this.usb = usb;
		this.storePath = path;
		// The password is the drive's UUID plus a fixed suffix, so the same drive always gives the
		// same store password; it must be set before loadStore, which reads this field.
		this.passwordStore = usb.getUUID() + "ef5h13tg";
		loadStore(usb, path);
	}

	/**
	 * Importa la primera llave privada del pfx junto con el certificado indicado
	 * @param pfx
	 * @param pass
	 * @param cert
	 * @param palias
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NOPINException
	 * @throws InterruptedException
	 * @throws Exception
	 */
	public void importKeyAndCert(File pfx, String pass, X509Certificate cert, String palias) throws NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NOPINException, InterruptedException, Exception {
		Key key = null;
		try {
			// The PKCS12 file is loaded with a null password, so only the per-entry password pass
			// is used below, when recovering keys.
			KeyStore ks = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(pfx);
			ks.load(in, null);

			//Para cada entrada en el advanced store...
			for (final Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();

				// getKey gives null for entries without a key, and the loop then moves to the next
				// alias.
				key = ks.getKey(alias, pass.toCharArray());

				if (key != null) {
					// Only the first private key is imported; if cert is null or no private key is
					// found, the method returns without importing anything and without error.
					if ((key instanceof PrivateKey) && (cert != null)) {
						X509Certificate[] chain = new X509Certificate[1];

						chain[0] = cert;
						// A self-signed certificate stays as a one-element chain; otherwise
						// CertUtils.buildChain extends it with issuers.
						if (!CertUtils.isSelfSigned(cert)) {
							chain = CertUtils.buildChain(chain);
						}

						String title = getImportTitle(palias);

						saveKeyPairInStore(title, palias, chain, (PrivateKey) key, -1);
						return;
					}
				}
			}
		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | IllegalStateException | CriticalAccesNotConnected | PINLOCKEDException e) {
			log.error(e);
			throw e;
		}
	}

	/**
	 * @param mountPoint
	 * @param unitUUID un número serial
	 */
	public TKManagerCritAcces(File mountPoint, String unitUUID) throws Exception {
		// The carrier file is always placed at RUTA_PS under the mount point, and missing parent
		// folders are created first.
		this.storePath = new File(mountPoint, RUTA_PS);
		if(this.storePath.getParentFile()!=null) {
			this.storePath.getParentFile().mkdirs();
		}

		createFile(this.storePath);
		// copyFile overwrites the file even if it already existed, so any store written there
		// before is lost.
		copyFile(this.storePath);
		this.usb = USBFactory.newUSB(mountPoint.getCanonicalPath(), unitUUID);
		this.passwordStore = this.usb.getUUID() + "ef5h13tg";
		this.store = KeyStore.getInstance(KEYSTORE_TYPE, "BC");
		// A null stream yields an empty store; nothing is written to the file until saveStore
		// runs, so a load before that reads random bytes and fails.
		this.store.load(null, unitUUID.toCharArray());
	}

	/**
	 * @param jks - el keystore generado
	 * @param uuid - el serial del usb
	 * @param pass - el password para el keystore jks
	 */
	public void exportToJKS(File jks, String uuid, String pass) throws Exception {
		AgregarProveedor.agregarBouncyCastleProvider();

		try {
			// Each entry gets the password pass, while the JKS file itself is protected with uuid.
			KeyStore store = KeyStore.getInstance("JKS");
			store.load(null, null);
			Enumeration<String> aliases = this.store.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate[] chain = this.store.getCertificateChain(alias);
				// The chain is converted to X509 and ordered by CertUtils.sortChain before it is
				// stored with the key.
				X509Certificate[] chain2 = CertUtils.toX509(chain);
				CertUtils.sortChain(chain2);
				PrivateKey pk = getPrivateKeyStore(alias);
				store.setKeyEntry(alias, pk, pass.toCharArray(), chain2);
			}

			store.store(new FileOutputStream(jks), uuid.toCharArray());
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | PINLOCKEDException | NOPINException e) {
			log.error(e);
			throw e;
		}
	}

	/**
	 * @param letter
	 * @return USB del USB {letter}
	 */
	public static USB getUSB(char letter) {
		try {
			// With letter 'E' on Windows this gives the root path "E:\\", whose serial becomes the
			// USB's UUID.
			String unit = letter + ":" + File.separator;
			String serial = SerialUtils.getSerialNumber(unit);
			return USBFactory.newUSB(unit, serial);
		} catch (Exception e) {
			// Any failure is only logged and null is returned, so callers must check for null.
			log.error(e);
		}

		return null;
	}

	/**
	 * @param pass
	 * @param store
	 * @param ps
	 * @throws KeyStoreException
	 */
	private static void copyStore(String pass, KeyStore store, KeyStore ps) throws KeyStoreException {
		// Copies every alias that has both a key and a chain, using pass both to read the key and
		// to protect the new entry.
		Enumeration<String> aliases = store.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			try {
				Key key = store.getKey(alias, pass.toCharArray());
				Certificate[] certs = store.getCertificateChain(alias);
				if ((key != null) && (certs != null)) {
					ps.setKeyEntry(alias, key, pass.toCharArray(), certs);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * @param f
	 * @throws IOException
	 */
	public static void createFile(File f) throws IOException {
		// An existing file is left untouched; only a missing file, and its missing parent folders,
		// are created.
		if (!f.exists()) {
			File parent = new File(f.getParent());
			if (!parent.exists()) {
				parent.mkdirs();
			}
			f.createNewFile();
		}
	}

	/**
	 * @param outf
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyFile(File outf) throws FileNotFoundException, IOException {
		FileOutputStream out = new FileOutputStream(outf);

		try {
			// The buffer has 164000 plus nextInt(1000) bytes, that is 164000 to 164999, so both
			// offsets lie well inside the file.
			SecureRandom sec = new SecureRandom(new byte[] { (byte) System.nanoTime() });
			byte[] buffer = new byte[(int) (164000 + sec.nextInt(1000))];

			sec.nextBytes(buffer);

			out.write(buffer);
		} finally {
			out.close();
		}
	}

	/**
	 * @param usb
	 * @param path
	 */
	private void loadStore(USB usb, File path) {
		this.usb = usb;

		// The BC provider must be registered before KeyStore.getInstance(KEYSTORE_TYPE, "BC") in
		// the overload.
		AgregarProveedor.agregarBouncyCastleProvider();
		String pass = passwordStore;
		// Replaces the in-memory store with what is on disk, so changes not yet saved are
		// discarded.
		this.store = loadStore(path, pass);
		this.storePath = path;
	}

	/**
	 * @param path
	 * @param pass
	 */
	private KeyStore loadStore(File path, String pass) {
		try {
			KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE, "BC");

			if (!path.exists()) {
				log.error("el archivo del store: " + path + " no existe");
				throw new KeyStoreException("ERROR:KeyStore file doesn't exist");
			}

			// The file is opened in "rw" mode because updatePUKData may write the PUK map back
			// through the same handle.
			RandomAccessFile randFile = new RandomAccessFile(path, "rw");

			try {
				//leemos el mapa de alias y seriales (informacion de PUK)
				randFile.seek(getAliasSerialMapPoint());
				// readInt reads a 4-byte big-endian length prefix.
				int length = randFile.readInt();
				// The map must be shorter than the 7000-byte gap between the two offsets;
				// otherwise PUK data is skipped, but loading still goes on.
				if (length > 0 && length < (((getAccessPoint() - getAliasSerialMapPoint())))) {
					byte[] aliasSerialMapBytes = new byte[length];
					randFile.readFully(aliasSerialMapBytes);
					loadAliasSerialMap(aliasSerialMapBytes);
				} else {
					log.error("No se puede leer la informacion de PUK");
				}

				randFile.seek(getAccessPoint());
				int storeLength = randFile.readInt();
				// The length is bounded by the bytes after offset 12600; for a 164500-byte file
				// the limit is 151900.
				if (storeLength > 0 && storeLength <= (randFile.length() - getAccessPoint())) {
					byte[] data = new byte[storeLength];
					randFile.readFully(data);
					ByteArrayInputStream dataInput = new ByteArrayInputStream(data);
					store.load(dataInput, pass.toCharArray());
					log.info("El almacen de llaves se cargo correctamente");
					// Runs only after a successful load, so the aliases it checks are the ones
					// just read.
					updatePUKData(randFile, store, getAliasSerialMapPoint());
				} else {
					log.error("no se puede leer el almacen de llaves, storeLength=" + storeLength);
					throw new KeyStoreException("ERROR:KeyStore can't be read");
				}
			} finally {
				randFile.close();
			}

			return store;
		} catch (Exception e) {
			// Every failure, including a missing file, reaches callers as ANFKeyStoreException
			// with ERR_LOAD_STORE.
			throw new ANFKeyStoreException("ERR_LOAD_STORE", e);
		}
	}

	/**
	 * Prompts for the PUK of each alias that has no entry in aliasSerialMap, records the serial of
	 * the end-entity certificate, and rewrites only the map section at point.
	 */
	protected void updatePUKData(RandomAccessFile randFile, KeyStore store, long point) {
		log.info("updatePUKData");

		try {
			Enumeration<String> aliases = store.aliases();
			// Sets up the keyboard handler's "use for all" check, so a PUK typed once can be
			// reused for the next aliases.
			KeyBoardHandler.setCheck(Confis.get().getString("useForAll"));
			String puk = null;
			boolean doUpdate = false;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (aliasSerialMap.get(alias) == null) {
					log.info("updatePUKData: el alias:" + alias + " no tiene informacion de PUK");
					try {
						Certificate[] certChain = store.getCertificateChain(alias);
						X509Certificate[] chain = CertUtils.sortChain(CertUtils.toX509(certChain));
						String title = Confis.get().getString("insertPUKofCert");
						String serial = chain[CertUtils.getFinalCert(chain)].getSerialNumber().toString();
						// The PUK is asked again for each alias unless a previous one is kept and
						// the reuse box is checked.
						if (puk == null || !KeyBoardHandler.isUseCheck()) {
							String id = getPukId(serial, alias);
							puk = new String(KeyBoardHandler.getPasswordForCertificates(id, chain, title, true, true, getAuthHandler(alias)));
						}
						updateAliasSerialMap(alias, serial, puk, null);
						if (!KeyBoardHandler.isUseCheck()) {
							// Clearing puk forces a new prompt for the next alias when the box is
							// unchecked.
							puk = null;
						}
						doUpdate = true;
					} catch (Exception e1) {
						log.error(e1);
					}
				}
			}
			// The file is written only when at least one alias got new data; the keystore section
			// is never touched here.
			if (doUpdate) {
				log.info("updatePUKData: se actualiza el archivo");

				byte[] saveAliasSerialMap = saveAliasSerialMap();
				randFile.seek(point);
				randFile.writeInt(saveAliasSerialMap.length);
				randFile.write(saveAliasSerialMap);
			}
		} catch (Exception e) {
			log.error(e);
		} finally {
			// Resetting the check keeps the reuse choice from reaching later prompts.
			KeyBoardHandler.setCheck(null);
		}
	}

	/**
	 * extrae en un store nuevo la entrada del alias
	 * 	@param alias
	 * @param pin
	 * @return 
	 * @throws Exception
	 */
	public KeyStore extractStore(String alias, char[] pin) throws Exception {
		AgregarProveedor.agregarBouncyCastleProvider();
		try {
			KeyStore st = getKeyStore();
			// The key is read with pin and stored again under the same pin in a new single-entry
			// store.
			Key key = st.getKey(alias, pin);
			KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE, "BC");
			store.load(null, null);
			Certificate[] chain = st.getCertificateChain(alias);
			store.setKeyEntry(alias, key, pin, chain);
			return store;
		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
			// Only the listed exceptions turn into a null result; the others thrown by load or
			// setKeyEntry propagate.
			log.error(e);
		}
		return null;
	}

	/**
	 * save store in file
	 */
	@Override
	public void saveStore() {
		File path = this.storePath;
		KeyStore store = this.store;
		String pass = this.passwordStore;
		saveStore(path, store, pass);
	}

	/**
	 * save store in file
	 * @param path
	 * @param store
	 * @param pass 
	 */
	public void saveStore(File path, KeyStore store, String pass) {
		log.info("TKManagerCritAcces.saveStore(" + path + ")");

		// A null path does nothing: no write and no error.
		if (path == null) {
			return;
		}

		String absoluteFile = path.getAbsolutePath();

		File file = new File(absoluteFile);
		// The modification time is saved and restored in finally, so the carrier file keeps its
		// timestamp after the write.
		long lastModif = file.lastModified();

		try (RandomAccessFile randFile = new RandomAccessFile(absoluteFile, "rw");) {
			byte[] saveAliasSerialMap = saveAliasSerialMap();
			// Writes the map, then the store, each with a 4-byte length prefix at its fixed
			// offset; other bytes of the file are left as they were.
			randFile.seek(getAliasSerialMapPoint());
			randFile.writeInt(saveAliasSerialMap.length);
			randFile.write(saveAliasSerialMap);
			byte[] storeData = toByteArray(store, pass);
			randFile.seek(getAccessPoint());
			randFile.writeInt(storeData.length);
			randFile.write(storeData);
			log.info("TKManagerCritAcces.saveStore(" + path + ") salvado correctamente");
		} catch (Exception e) {
			// Any failure is wrapped as ANFKeyStoreException with ERR_SAVE_STORE.
			throw new ANFKeyStoreException("ERR_SAVE_STORE", e);
		} finally {
			file.setLastModified(lastModif);
		}
	}

	/**
	 * @param store
	 * @param pass 
	 * @return un arreglo de bytes con los datos del key store 
	 */
	public static byte[] toByteArray(KeyStore store, String pass) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		ByteArrayOutputStream storeDataStream = new ByteArrayOutputStream();
		// pass becomes the store's password, and loadStore needs the same password to read the
		// bytes back.
		store.store(storeDataStream, pass.toCharArray());
		byte[] storeData = storeDataStream.toByteArray();
		return storeData;
	}

	/**
	 * @return Path de cliente de firmas remoto
	 */
	@Override
	public String getPrPath() {
		// This token has no remote signing client path, so it always returns null.
		return null;
	}

	/**
	 * quita la proteccion del alias, devuelve la llave de firma implementada por software
	 * para ser usada internamente en el token
	 * @param alias
	 * @return El objeto privateKey equivalente al alias
	 */
	@Override
	public PrivateKey getPrivateKey(String alias) {
		return getPrivateKeyStore(alias);
	}

	/**
	 * Escribe en archivo texto plano, la informacion del token a la hora del error,
	 * el archivo wrong_pass.log.txt se genera en la carpeta Files.anf()
	 * @param ks
	 * @param c
	 * @param alias 
	 */
	protected void logWrongPassError(KeyStore ks, char[] c, String alias) {
		// The diagnostic file is recreated on each call, because PrintWriter truncates it. Only
		// aliases and certificate text are written, first from ks and then from the store read
		// back from disk.
		File f = new File(Files.anf(), "wrong_pass.log.txt");
		PrintWriter out = null;
		try {
			f.createNewFile();
			out = new PrintWriter(f);
			out.println("serial number is: " + getSerialNumberToken());
			out.println("requested alias was: " + alias);
			if (ks == null) {
				out.println("key store is null");
			} else {
				out.println("---------key store information---------");
				out.println("<aliases>");
				for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
					String aliasi = aliases.nextElement();
					out.println("<alias " + aliasi + ">");
					Certificate[] chain = null;

					out.println("<certificate>");
					chain = ks.getCertificateChain(aliasi);
					X509Certificate[] certs = CertUtils.toX509(chain);
					for (int i = 0; i < certs.length; i++) {
						out.println("<cert " + i + ">");
						out.println(certs[i].toString());
						out.println("</cert>");
					}
					out.println("</certificate>");
				}
				out.println("</aliases>");
				out.println("---------key store information---------");
			}

			KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE, "BC");
			out.println("load keystore from: " + this.storePath);

			if (this.storePath.exists()) {
				out.println("storePath exists");
				RandomAccessFile randFile = new RandomAccessFile(this.storePath, "rw");

				try {
					randFile.seek(getAccessPoint());

					int storeLength = randFile.readInt();
					// Uses the same length check as loadStore, but only prints a message instead
					// of throwing.
					if (storeLength > 0 && storeLength <= (randFile.length() - getAccessPoint())) {
						byte[] data = new byte[storeLength];
						randFile.readFully(data);
						ByteArrayInputStream dataInput = new ByteArrayInputStream(data);
						store.load(dataInput, this.passwordStore.toCharArray());
						out.println("---------loaded key store information---------");
						Enumeration<String> aliases = store.aliases();
						out.println("<aliases>");
						while (aliases.hasMoreElements()) {
							String aliasi = aliases.nextElement();
							out.println("<alias " + aliasi + ">");

							out.println("<certificate>");
							Certificate[] chain = store.getCertificateChain(aliasi);
							X509Certificate[] certs = CertUtils.toX509(chain);
							for (int i = 0; i < certs.length; i++) {
								out.println("<cert " + i + ">");
								out.println(certs[i].toString());
								out.println("</cert>");
							}
							out.println("</certificate>");
						}
						out.println("</aliases>");
						out.println("---------loaded key store information---------");
					} else {
						out.println("ERROR:KeyStore can't be read (storeLength=" + storeLength);
					}
				} finally {
					randFile.close();
				}
			} else {
				out.println("storePath NOT exists");
			}
		} catch (Throwable e) {
			if (out != null) {
				out.println(e.getMessage());
			}
			log.error(e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * @param alias
	 * @return La llave publica del certificado del alias
	 */
	@Override
	public PublicKey getPublicKey(String alias) {
		try {
			// A missing alias or certificate, including a null certificate, is turned into
			// ANFCertificateException.
			return store.getCertificate(alias).getPublicKey();
		} catch (Throwable e) {
			throw new ANFCertificateException();
		}
	}

	/*
	 * Genera un par de llave RSA
	 */
	@Override
	protected KeyPair generateKeyPair(int keySize) {
		try {
			// The generator comes from the store's own provider, so RSA keys are made by the same
			// provider that stores them.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", this.store.getProvider());

			kpg.initialize(keySize);

			return kpg.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new KeyPairException(e);
		}
	}

	/**
	 * @param alias
	 * @return el titulo para la importacion
	 */
	@Override
	protected String getImportTitle(String alias) {
		// The alias is ignored; the title is two configuration strings followed by the drive
		// letter.
		String title = Confis.get().getString("importAlias") + Confis.get().getString("importAliasPS") + getUSB().getLetter();
		return title;
	}

	/**
	 *  Re-load token's keystore
	 */
	@Override
	public void reloadToken() {
		loadStore(this.usb, this.storePath);
	}

	/**
	 * Reset is not supported for this token
	 */
	@Override
	public void resetToken() {
		// Always throws, with the message read from configuration key "30".
		throw new UnsupportedOperationException(Confis.get().getString("30"));
	}

	/**
	 * @return Return the serial number of the PlugAndSign
	 */
	@Override
	public String getSerialNumberToken() {
		// Returns null when no USB is attached to this manager.
		return this.usb != null ? this.usb.getUUID() : null;
	}

	/**
	 * @param alias
	 * @param password
	 * @param outputFile
	 * @throws Exception 
	 */
	public void export(String alias, String password, File outputFile) throws Exception {
		try {
			PrivateKey privateKey = this.getPrivateKeyStore(alias);
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			store.load(null, null);
			Certificate certificate = this.store.getCertificate(alias);

			/* Obtiene el Common Name (CN) del cert X509 */
			X509Certificate mainCert = (X509Certificate) certificate;
			X500Principal datosPersonales = ((X509Certificate) mainCert).getSubjectX500Principal();
			DatosPersonales dpSubject = new DatosPersonales(datosPersonales);
			String cn = dpSubject.getCN();

			// Only the single certificate stored for the alias is exported, not its full chain.
			Certificate[] cert = new Certificate[1];
			cert[0] = certificate;
			/* La entrada se guarda con el CN como alias */
			store.setKeyEntry(cn, privateKey, (char[]) null, cert);

			FileOutputStream out = new FileOutputStream(outputFile);
			store.store(out, password.toCharArray());
			out.close();
		} catch (NoSuchProviderException | IOException | CertificateException ex) {
			log.error(ex);
			throw ex;
		}
	}

	public String getPassword() {
		return this.passwordStore;
	}

	public File getStorePath() {
		return this.storePath;
	}

	/**
	 * Offset of the keystore section; it lies 7000 bytes after the map offset, and that gap sets
	 * the largest map loadStore accepts.
	 */
	private static long getAccessPoint() {
		return 12600L;
	}

	/**
	 * Offset of the length-prefixed alias-to-serial map section.
	 */
	private static long getAliasSerialMapPoint() {
		return 5600L;
	}

	@Override
	public USB getUSB() {
		return this.usb;
	}

	/**
	 * El bloqueador del USB es el UUID (en Windows, la letra de la unidad)
	 * @return Nombre del archivo que se usa como bloqueador
	 */
	@Override
	public LockerImpl getLocker() {
		// On Windows the lock name uses the drive letter instead of the UUID, so drive 'E' gives
		// "plugandsign-E".
		String id = this.usb.getUUID();
		if (OSUtils.isWindows()) {
			id = this.usb.getLetter() + "";
		}
		return LockerImpl.get("plugandsign-" + id);
	}

	/**
	 * quita el certificado del token
	 * @param alias
	 * @throws Throwable
	 */
	@Override
	public void removeCertificate(String alias) throws Throwable {
		PrivateKey pk = getPrivateKey(alias);
		// Entries without a private key are left alone; otherwise the entry is removed and the
		// file is saved at once.
		if (pk != null) {
			//si no tiene llave privada que la autentique es CA y no se debe poder borrar
			super.removeCertificate(alias);
			saveStore();
		}
	}

	@Override
	public AuthHandler getAuthHandler(Object... data) {
		String alias = null;
		if (data != null && data.length > 0) {
			// The first argument's toString() becomes the alias; with no arguments the handler
			// gets a null alias.
			alias = data[0].toString();
		}
		return new AuthHandlerImpl(this, alias);
	}

	@Override
	protected boolean supportPUK() {
		return true;
	}
}
