package com.renmetia.cryptotoken.tkmanager.utils;

import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.api.tkmanager.exception.WindowsCertUtilException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.Files;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.ui.tray.TrayIconNotificationHandler;

import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

/**
 * Reads the user "My" store by parsing certutil console output, and deletes entries through
 * certutil.
 */
public class WindowsCertUtil {
	private static final Logger log = Logger.getLogger(WindowsCertUtil.class);

	/**
	 * Process type used when certificates are checked after the extraction of a USB device.
	 */
	public static final int ON_USB_EXTRACTION = 0;
	/**
	 * Process type used when certificates are checked after reading the windows store.
	 */
	public static final int ON_WINDOWS_LOAD = 1;

	/**
	 * Deletes the certificates from the windows user certificate store that are listed in removeCerts or that are in
	 * error. A TrayIconNotificationHandler balloon informs about the update.
	 * 
	 * The update is made using the windows certUtil application in a second thread and the method does not block the
	 * current thread.
	 * 
	 * @param removeCerts
	 *            a list of certificates to remove.
	 * @param processType
	 *            selects the message of the balloon displayed.
	 */
	public static void eraseAsyncMiddlewareSmartCardCertificates(List<X509Certificate> removeCerts, int processType, boolean forced) {
		// As a daemon thread it does not keep the JVM alive, so an exit can cut the removal short.
		Thread daemon = new Thread(() -> {
			deleteWrongWindowsCerts(removeCerts, processType, forced);
		}, "WINDOWS-STORE-UPDATE");
		daemon.setDaemon(true);
		daemon.start();
	}

	/**
	 * Deletes the certificates from the windows user certificate store that are in error. A TrayIconNotificationHandler
	 * balloon informs about the update.
	 * 
	 * The update is made using the windows certUtil application and the method blocks the current thread.
	 */
	public static void eraseMiddlewareSmartCardCertificates(boolean forced) {
		deleteWrongWindowsCerts(null, WindowsCertUtil.ON_WINDOWS_LOAD, forced);
	}

	private static void deleteWrongWindowsCerts(List<X509Certificate> removeCerts, int processType, boolean forced) {
		listWindowsCerts(processType, true, forced, (cert) -> {
			boolean checkHash = findMatch(cert.hash, removeCerts);
			// By operator precedence, a hash match always deletes. Otherwise only anf certificates
			// qualify: when forced, with an error or a smart card, and when not forced, with both.
			if (checkHash || cert.anf && ((forced && (cert.error || cert.smartCard)) || (cert.error && cert.smartCard))) {
				try {
					log.info("cert con error: " + cert.cn);
					log.info("cert con hash : " + cert.hash);
					// Deletion is keyed by the SHA-1 hash read from the listing.
					String execute = execute("certutil -delstore -user -Silent \"My\" \"" + cert.hash + "\"", null);
					log.info(execute);
				} catch (Exception e) {
					log.error(e);
				}
			}
			// Returning false keeps deletions out of the problem count.
			return false;
		});
	}

	private static String listWindowsCerts(int processType, boolean forced, Object object) {
		return null;
	}

	public static void listWindowsCerts() {
		listWindowsCerts(WindowsCertUtil.ON_WINDOWS_LOAD, false, null);
	}

	private static void listWindowsCerts(int processType, boolean showTrayIcon, boolean forced, Function<CertLines, Boolean> certAction) {
		long startTime = System.nanoTime();
		TrayIconNotificationHandler icon = null;
		if (showTrayIcon) {
			icon = getTrayIcon(processType);
		}

		try (LockerImpl locker = LockerImpl.get("windows")) {
			if (showTrayIcon) {
				icon.displayTray();
			}

			String command = "certutil -v -store -privateKey -Silent -user \"My\"";
			List<String> lines = executeGetLines(command);

			List<CertLines> certs = new ArrayList<>();
			{
				CertLines current = null;
				for (int i = 0; i < lines.size(); i++) {
					// Each line starting with the "================" separator opens a new
					// certificate block. Lines before the first separator are dropped.
					if (lines.get(i).trim().startsWith("================")) {
						if (current != null) {
							certs.add(current);
						}
						current = new CertLines();
					}
					if (current != null) {
						current.lines.add(lines.get(i));
					}
				}

				if (current != null) {
					certs.add(current);
				}
			}
			// A one-element array lets the lambda update the count.
			int[] c = new int[] { 0 };
			certs.stream().forEach(cert -> {
				boolean anf = false;
				boolean err = false;
				boolean smartcard = false;
				String cn = null;
				String hash = null;
				String alias = null;
				for (int li = 0; li < cert.lines.size(); li++) {
					String l = cert.lines.get(li);
					// The checks are exclusive per line: a line matching "anf.es" or the error
					// text is not tested for CN, provider or properties.
					if (l.contains("anf.es")) {
						anf = true;
					} else if (testWrongCipherTest(l)) {
						err = true;
					} else {
						String pattern = "CN=";
						String low;
						String trim = l.trim();
						if (l.contains(pattern)) {
							// The text after "CN=" up to the end of the line is kept, and a later
							// CN line overwrites it. For example, "Subject: CN=Name, O=Org" gives
							// "Name, O=Org".
							cn = trim.substring(trim.indexOf(pattern) + pattern.length());
						} else if (l.contains("Microsoft Base Smart Card Crypto Provider")) {
							smartcard = true;
						} else if (l.toUpperCase().contains("CERT_FRIENDLY_NAME_PROP_ID")) {
							// Friendly name and hash values are read from the line after their
							// property id. At the end of a block they stay null.
							if (li + 1 < cert.lines.size()) {
								String next = cert.lines.get(li + 1);
								alias = next.trim();
							}
						} else if ((low = trim.toUpperCase()).contains("CERT_SHA1_HASH_PROP_ID")) {
							if (li + 1 < cert.lines.size()) {
								String next = cert.lines.get(li + 1);
								hash = next.trim();
							}
						}
					}
					// Scanning stops once all three flags are set, so later CN, hash or alias
					// lines in the block are not read.
					if (anf && err && smartcard) {
						break;
					}
				}
				cert.cn = cn;
				cert.hash = hash;
				cert.smartCard = smartcard;
				cert.error = err;
				cert.anf = anf;
				cert.alias = alias;
				if (certAction != null && certAction.apply(cert)) {
					c[0]++;
				}
			});

			System.out.println("certificados con problema:" + c[0]);

			if (showTrayIcon) {
				String end = Confis.get().getString("end-windows-update-message");
				icon.setMessage(end);
				icon.displayTray();
			}

		} catch (Throwable e) {
			// Any failure, including certutil not running, is only logged. Callers get no
			// exception, and certificates not yet processed are skipped.
			log.error(e);
		} finally {
			// Nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns is 2.5 ms.
			log.info("procesados los certificados de windows en " + (System.nanoTime() - startTime) / 1000000.0 + " ms");
		}
	}

	/**
	 * True when the SHA-1 of a listed certificate's DER encoding equals the hex hash from
	 * certutil. A null or empty list or a null hash never matches. digest() resets the
	 * MessageDigest, so one instance serves every certificate.
	 */
	private static boolean findMatch(String hash, List<X509Certificate> removeCerts) {
		if (removeCerts != null && !removeCerts.isEmpty() && hash != null) {
			try {
				byte[] matchHash = Hex.decode(hash);
				MessageDigest digest = MessageDigest.getInstance("SHA1");
				if (removeCerts != null) {
					for (X509Certificate cert : removeCerts) {
						try {
							byte[] encoded = cert.getEncoded();
							byte[] certHash = digest.digest(encoded);
							if (Arrays.areEqual(matchHash, certHash)) {
								return true;
							}
						} catch (Exception e) {
							log.error(e);
						}
					}
				}
			} catch (NoSuchAlgorithmException e) {
				log.error(e);
			}
		}
		return false;
	}

	private static TrayIconNotificationHandler getTrayIcon(int processType) {
		Confis cfg = Confis.get();
		String title = cfg.getString("anfac");
		String start = "";
		// An unknown processType leaves the opening message empty.
		switch (processType) {
		case ON_USB_EXTRACTION:
			start = cfg.getString("start-windows-usb-extract-message");
			break;
		case ON_WINDOWS_LOAD:
			start = cfg.getString("start-windows-update-message");
			break;
		}
		final TrayIconNotificationHandler icon = new TrayIconNotificationHandler("ANF AC", "", title, start, TrayIcon.MessageType.INFO);
		return icon;
	}

	/**
	 * Matches certutil's localized failure texts by the JVM default language, ignoring case.
	 * Languages other than es, en, fr, de and it never flag an error. For fr, de and it, both
	 * words must be on the same line.
	 */
	private static boolean testWrongCipherTest(String line) {
		Locale locale = Locale.getDefault();
		switch (locale.getLanguage()) {
		case "es":
			return line.toLowerCase().contains("Prueba de cifrado err".toLowerCase())
					|| line.toLowerCase().contains("Falta el conjunto de claves almacenado".toLowerCase());
		case "en":
			return line.toLowerCase().contains("Encryption test FAILED".toLowerCase())
					|| line.toLowerCase().contains("The stored keyset is missing".toLowerCase());
		case "fr":
			return (line.toLowerCase().contains("test de chiffrement".toLowerCase()) && line.toLowerCase().contains("mauvais".toLowerCase()))
					|| line.toLowerCase().contains("Le jeu de clés stocké est manquant".toLowerCase());
		case "de":
			return (line.toLowerCase().contains("Verschlüsselungstest".toLowerCase()) && line.toLowerCase().contains("Falsch".toLowerCase()))
					|| line.toLowerCase().contains("Der gespeicherte Schlüsselsatz fehlt".toLowerCase());
		case "it":
			return (line.toLowerCase().contains("Test di crittografia".toLowerCase()) && line.toLowerCase().contains("errato".toLowerCase()))
					|| line.toLowerCase().contains("Manca il set di chiavi memorizzato".toLowerCase());
		default:
			return false;
		}

	}

	/**
	 * Holds one certutil block and the fields parsed from it. Flags stay false and strings stay
	 * null when their lines are missing.
	 */
	static class CertLines {
		public boolean anf;
		public boolean error;
		List<String> lines = new ArrayList<String>();
		String cn;
		String hash;
		boolean smartCard;
		public String alias;
	}

	private static List<String> executeGetLines(String command) throws IOException, InterruptedException {
		List<String> lines = new ArrayList<>();
		execute(command, (line) -> lines.add(line));
		return lines;
	}

	/**
	 * Runs a command and collects its output.
	 * 
	 * @param command
	 * @param onLineRead
	 *            receives each line read, may be null
	 * @return the whole output of the command
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private static <R> String execute(String command, Consumer<String> onLineRead) throws IOException, InterruptedException {
		StringBuffer sb = new StringBuffer();
		Process p = Runtime.getRuntime().exec(command);
		InputStream stream = p.getInputStream();
		// Output is decoded as ISO-8859-1, and only standard output is read.
		BufferedReader input = new BufferedReader(new InputStreamReader(stream, Charset.forName("ISO-8859-1")));

		String line;
		boolean exited = false;
		int attempts = 0;
		while (true) {
			if ((line = input.readLine()) != null) {
				sb.append(line).append("\n");
				if (onLineRead != null) {
					onLineRead.accept(line);
				}
				continue;
			}
			// After the output ends, the process gets up to ten 3-second waits, about 30 seconds.
			// After that the collected output is returned whether or not it has exited.
			exited = p.waitFor(3, TimeUnit.SECONDS);
			if (!exited) {
				attempts++;
			}
			if (exited || attempts >= 10) {
				break;
			}
		}
		input.close();
		String out = sb.toString();
		return out;
	}

	public static void main(String[] args) {
		listWindowsCerts();
	}

	/**
	 * Imports a user certificate without private key in the windows store personal section.
	 * 
	 * @param cert
	 */
	public static void importUserCertificate(X509Certificate cert) {
		// The temporary file is named by serial number in the Files.anf() directory and removed in
		// the finally, whether or not the import succeeds.
		File tmp = new File(Files.anf(), cert.getSerialNumber().toString() + ".cer");
		try {
			try (FileOutputStream out = new FileOutputStream(tmp);) {
				IOUtils.write(cert.getEncoded(), out);
			}
			String output = execute("certutil.exe -addstore -user -f \"MY\" \"" + tmp.getCanonicalPath() + "\"", null);
			// Any output containing lowercase "error" counts as a failed import. Every failure
			// surfaces as WindowsCertUtilException.
			if (output.contains("error")) {
				throw new IOException(output);
			}
		} catch (Exception e) {
			throw new WindowsCertUtilException(e);
		} finally {
			tmp.delete();
		}
	}

	/**
	 * Check if an ANF smart card certificate exists containing errors due to cipher and keyset problems of the windows
	 * user store. Checking is made using the CertUtil windows application without altering the store or deleting the
	 * certificate.
	 * 
	 * @throws ANFCertificateException
	 *             if finds an ANF smart card certificate with errors for the user store or with cipher problems.
	 */
	public static void checkIfDisconnectedSmartCardCertificates(boolean showTrayIcon) {
		AtomicInteger c = new AtomicInteger(0);
		// The whole store is listed before throwing. Failures while listing are only logged, so
		// they never raise the exception.
		listWindowsCerts(WindowsCertUtil.ON_WINDOWS_LOAD, showTrayIcon, false, (cert) -> {
			if (cert.anf && cert.error && cert.smartCard) {
				c.incrementAndGet();
				return true;
			} else {
				return false;
			}
		});

		if (c.get() > 0) {// error found
			ANFCertificateException ex = new ANFCertificateException("ERR_SCARD_DISCONNECTED_CERTIFICATE");
			throw ex;
		}
	}

	/**
	 * Filters a list of aliases to discover which of them are represented in the windows store. The comparison of the aliases is made using the user friendly
	 * name and the subject CN of the window's certificate store certificates. Only not smart card certificates are considered.
	 * 
	 * @param aliases
	 * @return the aliases found in the windows store
	 */
	public static List<String> filterAliases(Enumeration<String> aliases) {
		Set<String> aliasSet = new TreeSet<>();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			aliasSet.add(alias);
		}
		List<String> filtered = new ArrayList<>();
		// The friendly name is preferred over the CN. The result keeps store order and may repeat
		// a name shared by two certificates.
		listWindowsCerts(WindowsCertUtil.ON_WINDOWS_LOAD, false, false, (cert) -> {
			if (!cert.smartCard) {
				if (cert.alias != null && aliasSet.contains(cert.alias)) {
					return filtered.add(cert.alias);
				} else if (cert.cn != null && aliasSet.contains(cert.cn)) {
					return filtered.add(cert.cn);
				}
			}
			return false;
		});

		return filtered;
	}
}
