// Stand-in for the Windows certificate stores of the JDK's "SunMSCAPI" provider.
// One folder per store under the system property "mscapi.store.dir" (default "WindowsStore" in the
// working directory): a certificate entry is "<alias>.cer" (DER or PEM), a key entry "<alias>.p12".
// As in Windows, a change is written at once and load(null, null) reads the folder.
package stubs.mscapi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public abstract class FolderKeyStore extends KeyStoreSpi {

	private static final char[] FILE_PASSWORD = "SunMSCAPI".toCharArray();

	private final String name;
	private KeyStore entries;

	protected FolderKeyStore(String name) {
		this.name = name;
	}

	public static class Root extends FolderKeyStore {
		public Root() {
			super("Windows-ROOT");
		}
	}

	public static class My extends FolderKeyStore {
		public My() {
			super("Windows-MY");
		}
	}

	private File folder() {
		return new File(System.getProperty("mscapi.store.dir", "WindowsStore"), name);
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		try {
			entries = KeyStore.getInstance("PKCS12");
			entries.load(null, null);
			File[] files = folder().listFiles();
			if (files == null) {
				return;
			}
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (File f : files) {
				String fileName = f.getName();
				String alias = fileName.substring(0, Math.max(0, fileName.lastIndexOf('.')));
				if (fileName.endsWith(".cer")) {
					entries.setCertificateEntry(alias, cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(f.toPath()))));
				} else if (fileName.endsWith(".p12")) {
					KeyStore p12 = KeyStore.getInstance("PKCS12");
					try (InputStream in = new FileInputStream(f)) {
						p12.load(in, FILE_PASSWORD);
					}
					String inner = p12.aliases().nextElement();
					entries.setKeyEntry(alias, p12.getKey(inner, FILE_PASSWORD), FILE_PASSWORD, p12.getCertificateChain(inner));
				}
			}
		} catch (KeyStoreException | UnrecoverableKeyException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		// each change is already in the folder
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return entries.getKey(alias, FILE_PASSWORD);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			return entries.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		try {
			return entries.getCertificate(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * This stub returns the last-modified time of the entry's .cer or .p12 file, or null when
	 * neither exists; the JDK's SunMSCAPI returns the current time for any non-null alias.
	 */
	@Override
	public Date engineGetCreationDate(String alias) {
		File f = entryFile(alias);
		return f == null ? null : new Date(f.lastModified());
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		try {
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			p12.load(null, null);
			p12.setKeyEntry(alias, key, FILE_PASSWORD, chain);
			folder().mkdirs();
			engineDeleteEntry(alias);
			try (OutputStream out = new FileOutputStream(new File(folder(), alias + ".p12"))) {
				p12.store(out, FILE_PASSWORD);
			}
			entries.setKeyEntry(alias, key, FILE_PASSWORD, chain);
		} catch (IOException | NoSuchAlgorithmException | CertificateException e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * This stub refuses an encoded key with a KeyStoreException; SunMSCAPI refuses it with an
	 * UnsupportedOperationException instead.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("only keys as objects are stored");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		try {
			folder().mkdirs();
			engineDeleteEntry(alias);
			Files.write(new File(folder(), alias + ".cer").toPath(), cert.getEncoded());
			entries.setCertificateEntry(alias, cert);
		} catch (IOException | CertificateException e) {
			throw new KeyStoreException(e);
		}
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		File f = entryFile(alias);
		if (f != null) {
			f.delete();
		}
		if (entries.containsAlias(alias)) {
			entries.deleteEntry(alias);
		}
	}

	private File entryFile(String alias) {
		for (String ext : new String[] { ".cer", ".p12" }) {
			File f = new File(folder(), alias + ext);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	@Override
	public Enumeration<String> engineAliases() {
		try {
			return entries.aliases();
		} catch (KeyStoreException e) {
			return Collections.emptyEnumeration();
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		try {
			return entries.containsAlias(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public int engineSize() {
		try {
			return entries.size();
		} catch (KeyStoreException e) {
			return 0;
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		try {
			return entries.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		try {
			return entries.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return entries.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			return null;
		}
	}
}
