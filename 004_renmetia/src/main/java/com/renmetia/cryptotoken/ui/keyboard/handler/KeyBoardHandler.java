/*
 * Collects PINs, PUKs and passwords from the user through a virtual KeyBoard or plain Swing
 * dialogs, and caches each accepted secret in a PasswordContainer keyed by device id. The public
 * entry points first look for a cached container with get. On a miss they build LoginParams and a
 * PasswordCounterBehaviour and call callDialog, which takes a recycled or new container, shows the
 * prompt and, on success, stores it through add. add schedules an Eraser thread according to
 * pinConfig, and that thread later calls remove, which returns the container to the availables
 * pool. The passwords map and the availables pool are touched under a lock named after the class,
 * and the showMessages flag lets the prompting and messaging methods refuse to open windows.
 */
package com.renmetia.cryptotoken.ui.keyboard.handler;

import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFPrivateKeyException;
import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.auth.PasswordContainer;
import com.renmetia.cryptotoken.auth.PasswordContainerFactory;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;
import com.renmetia.cryptotoken.tkmanager.dto.LoginParams;
import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.tkmanager.dto.PrivateKeyLogin;
import com.renmetia.cryptotoken.ui.keyboard.KeyBoard;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.KeyBoardBehaviour;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.impl.PasswordCounterBehaviour;
import com.renmetia.cryptotoken.ui.keyboard.handler.auth.AuthType;
import com.renmetia.cryptotoken.ui.keyboard.handler.auth.PINConfig;
import com.renmetia.cryptotoken.utils.DatosPersonales;
import com.renmetia.utils.OSUtils;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.logging.log4j.Level;

public class KeyBoardHandler {
	private static final Logger log = Logger.getLogger(KeyBoardHandler.class);
	/**
	 * When false, the prompting methods log a warning and then throw NOPINException or return a
	 * default value without opening any window.
	 */
	private static boolean showMessages = true;
	private static boolean useCheck = false;
	private static String checkText = "";
	private static boolean checkValue = false;

	/**
	 * The two permission tables work together: low security allows PIN and FINGER_PRINT
	 * separately, while high security allows only BOTH. So in high mode isAvailable(PIN) finds no
	 * entry and returns false.
	 */
	private static TreeMap<AuthType, Boolean> lowSecurity = new TreeMap<AuthType, Boolean>();
	private static TreeMap<AuthType, Boolean> hightSecurity = new TreeMap<AuthType, Boolean>();

	private static TreeMap<AuthType, Boolean> security = lowSecurity;

	public static boolean erase = true;

	static {
		lowSecurity.put(AuthType.PIN, true);
		lowSecurity.put(AuthType.FINGER_PRINT, true);
		hightSecurity.put(AuthType.BOTH, true);
	}

	/** assigned to erasers to identify grouped requests */
	private static int session = 0;
	
	/**
	 * Cached secrets by device id, kept until an Eraser or removeAllInSession removes them.
	 */
	private static Map<String, PasswordContainer> passwords = new TreeMap<String, PasswordContainer>();

	/** returns new session id */
	public static int newKeyBoardSession(){
		// Pre-increment makes the first id 1, and every Eraser built after this call records the
		// new value.
		return ++session;
	}
	
	/**
	 * Pool of containers reused by callDialog; remove and failed dialogs put containers back here.
	 */
	private static LinkedList<PasswordContainer> availables = new LinkedList<PasswordContainer>();

	/**
	 * An id in this set makes checkPassword return null without prompting.
	 */
	private static TreeSet<String> lockedDevices = new TreeSet<String>();

	/** @return current session id */
	public static int getSession() {
		return session;
	}
	
	/**
	 * removes all PasswordContainers in session and related Asynchronous eraser
	 * Threads
	 */
	public static int removeAllInSession(final int ses){
		// The count is computed inside the locked callback; if locking throws, the error is logged
		// and 0 is returned.
		LockerImpl locker = LockerImpl.get(KeyBoardHandler.class.toString());
		int count = 0;
		try {
			count = 
			locker.lock(ignore->{
				int c = 0;
				Eraser e1;
				for (int i = 0; i < erasers.size(); i++) {
					if (erasers.get(i).session == ses) {
						// The i-- after removal checks the same index again, which now holds the
						// next eraser. For example, with sessions [3,3,5] and ses 3, both of the
						// first two are removed and c is 2. A removed thread keeps running, but
						// its later remove call finds no entry and does nothing.
						e1 = erasers.remove(i--);
						remove(e1.id);
						c++;
					}
				}
				return c;
			}, ses);
		} catch (Throwable e) {
			log.error(e);
		}
		return count;
	}

	/**
	 * Sleeps for the given number of seconds, then drops the cached container for id. With 0
	 * seconds (DONT_ERASE) run returns at once and the container stays cached.
	 */
	private static class Eraser extends Thread {
		public Eraser(String id) {
			super();
			this.id = id;
		}

		public Eraser(String id, int seconds) {
			this(id);
			this.seconds = seconds;
		}

		private String id;
		/**
		 * Captures the session counter at construction; removeAllInSession matches on this value.
		 */
		private int session = KeyBoardHandler.session;
		private int seconds = 20;
		
		private static final int DEFAULT_SECONDS = 20;
		@Override
		public void run() {
			if (seconds > 0) {
				try {
					TimeUnit.SECONDS.sleep(seconds);
				} catch (InterruptedException e) {
					log.error(e);
				}
				KeyBoardHandler.remove(id);
			}
		}
	}

	private static enum DIALOG_TYPE {
		SIMPLE, CERT_INFO, SIGN_DOCS
	}

	/**
	 * A locked id returns null and a cached container feeds its password straight to loginAction
	 * without a dialog. Otherwise a dialog is shown, using the certificate layout when certChain
	 * is non-null. Cancellation or failure surfaces as NOPINException from callDialog, and
	 * disabled messages also end in NOPINException.
	 */
	@SuppressWarnings("unchecked")
	public static <LOGINRESULT> LOGINRESULT checkPassword(String id, String title,
			Function<PrivateKeyLogin, LoginResult<LOGINRESULT>> loginAction, boolean doublePIN, boolean isPUK,
			AuthHandler handler, X509Certificate[] certChain, int start, int maxTries,
			Function<Integer, Integer> wrongPIN) throws Throwable {
		if (showMessages) {
			if (!lockedDevices.contains(id)) {
				PasswordContainer container = get(id);
				if (container != null) {
					return loginAction.apply(new PrivateKeyLogin(container.getPassword().toCharArray())).getResult();
				}
				LoginParams loginParams = new LoginParams(id, title, handler, doublePIN, isPUK, certChain);
				DIALOG_TYPE type = DIALOG_TYPE.SIMPLE;
				if (certChain != null) {
					type = DIALOG_TYPE.CERT_INFO;
				}
				KeyBoardBehaviour<LOGINRESULT> boardBehaviour = new PasswordCounterBehaviour<>(loginAction, wrongPIN,
						maxTries, start, id);
				LoginResult<LOGINRESULT> result = callDialog(type, loginParams, boardBehaviour);
				return result.getResult();
			}
			return null;
		} else {
			warnDisabledMessages();
		}
		throw new NOPINException();
	}

	private static void warnDisabledMessages() {
		log.warn("visual messages is disabled");
	}

	public static void setLowSecurity(boolean lowSec) {
		security = lowSec ? lowSecurity : hightSecurity;
	}

	public static boolean isLowSecurity() {
		return security == lowSecurity;
	}

	public static boolean isHightSecurity() {
		return security == hightSecurity;
	}

	public static boolean isAvailable(AuthType type) {
		Boolean accepted = security.get(type);
		// A type with no entry in the active table counts as not allowed.
		return accepted != null ? accepted : false;
	}

	/**
	 * Returns the cached password when present. Otherwise it prompts once with no wrong-PIN
	 * callback, and the behaviour wraps the typed PIN in a fresh container. A login error becomes
	 * ANFPrivateKeyException and a null container becomes NOPINException.
	 */
	public static char[] getPassword(String id, final String title, final boolean doublePIN, final boolean isPUK,
			final AuthHandler handler) throws NOPINException {
		if (showMessages) {
			PasswordContainer container = get(id);
			if (container != null) {
				return container.getPassword().toCharArray();
			}
			LoginParams loginParams = new LoginParams(id, title, handler, doublePIN, isPUK);
			KeyBoardBehaviour<PasswordContainer> boardBehaviour = new PasswordCounterBehaviour<>(login -> {
				if (login.getError() != null) {
					return new LoginResult<PasswordContainer>(login.getError());
				}
				PasswordContainer c = PasswordContainerFactory.getContainer();
				c.setPassword(new String(login.getPin()));
				return new LoginResult<PasswordContainer>(c);
			}, null, 1, 0, id);
			LoginResult<PasswordContainer> result = callDialog(DIALOG_TYPE.SIMPLE, loginParams, boardBehaviour);
			if (result.getError() != null) {
				throw new ANFPrivateKeyException(result.getError());
			}
			PasswordContainer pjni = result.getResult();
			if (pjni == null) {
				throw new NOPINException();
			}
			return pjni.getPassword().toCharArray();
		} else {
			warnDisabledMessages();
			throw new NOPINException();
		}
	}

	/**
	 * Builds an invisible 80x80 always-on-top owner frame so dialogs come to the front. Opacity is
	 * set to zero only outside Linux, and the caller must dispose the frame.
	 */
	public static JFrame getFrame() {
		JFrame f = new JFrame();

		f.setAlwaysOnTop(true);
		f.setUndecorated(true);
		if (!OSUtils.isLinux()) {
			f.setOpacity(0);
		}
		f.setLocationRelativeTo(null);
		f.setSize(80, 80);
		f.setFocusable(true);
		f.requestFocus();
		f.setVisible(true);
		return f;
	}

	public static void msg(Object message) {
		if (showMessages) {
			JFrame f = getFrame();
			JOptionPane.showMessageDialog(f, message);
			f.dispose();
			f = null;
		} else {
			warnDisabledMessages();
		}
	}

	public static int msgConfirm(Object message, String title, int option) {
		if (showMessages) {
			JFrame f = getFrame();
			// Returns the JOptionPane answer, while the -1 below (disabled messages) equals
			// JOptionPane.CLOSED_OPTION.
			int res = JOptionPane.showConfirmDialog(f, message, title, option);
			f.dispose();
			return res;
		} else {
			warnDisabledMessages();
		}
		return -1;
	}

	public static void msg(Object message, String title, int type) {
		if (showMessages) {
			JFrame f = getFrame();
			JOptionPane.showMessageDialog(f, message, title, type);
			f.dispose();
		} else {
			warnDisabledMessages();
		}
	}

	/**
	 * With no buttons a single OK button is used. Every button disposes the owner frame, which
	 * closes the dialog. A sel below 0 or above the button count becomes 0; for example, 2 buttons
	 * with sel 5 preselect the first. A sel equal to the count passes the check and preselects
	 * nothing.
	 */
	public static void msgOption(Object message, String title, int type, int sel, JButton... options) {
		if (showMessages) {
			JFrame f = getFrame();

			ActionListener closeListener = e -> f.dispose();
			if (options == null || options.length == 0) {
				JButton ok = new JButton("OK");
				options = new JButton[] { ok };
			}

			if (sel < 0 || sel > options.length) {
				sel = 0;
			}

			for (int i = 0; i < options.length; i++) {
				options[i].addActionListener(closeListener);
			}

			JOptionPane.showOptionDialog(f, message, title, JOptionPane.DEFAULT_OPTION, type, null, options,
					sel < options.length ? options[sel] : null);

			f.dispose();
		} else {
			warnDisabledMessages();
		}
	}

	/**
	 * An unknown id changes nothing, and a known one has its container put back into the
	 * availables pool for reuse.
	 */
	public static void remove(String id) {
		try (Locker locker = LockerImpl.lock(KeyBoardHandler.class.toString())) {
			PasswordContainer p = passwords.remove(id);
			if (p != null) {
				log.info("eliminado contenedor de password con id:" + id);
				availables.add(p);
			}
		} catch (Throwable e) {
			log.error(e);
		}
	}

	/**
	 * Returns null both for an absent id and when locking fails.
	 */
	public static PasswordContainer get(String id) {
		try (Locker locker = LockerImpl.get(KeyBoardHandler.class.toString()).acquireLock()) {
			log.info("cargando contenedor de password " + id);
			PasswordContainer p = passwords.get(id);
			log.debug("contenedor de password " + id + " cargado " + (p != null));
			return p;
		} catch (Throwable e) {
			log.error(e);
		}
		return null;
	}

	public static void add(String id, PasswordContainer container) {
		try (Locker locker = LockerImpl.get(KeyBoardHandler.class.toString()).acquireLock()) {
			if (id != null && container != null) {
				passwords.put(id, container);
				log.debug("creado contenedor de password con id " + id);
			}
			// Runs even when id or container is null, so an eraser is scheduled on every call.
			addEraser(id);
		} catch (Throwable e) {
			log.error(e);
		}
	}

	/**
	 * LoginResult::new simply wraps the PrivateKeyLogin, so the PIN typed into the certificate
	 * dialog is returned as entered. A cached container still takes precedence over prompting.
	 */
	public static char[] getPasswordForCertificates(String id, X509Certificate[] certChain, String title,
			boolean doublePIN, boolean isPUK, AuthHandler handler) throws NOPINException {
		if (showMessages) {
			PasswordContainer container = get(id);

			if (container != null) {
				return container.getPassword().toCharArray();
			}
			LoginParams loginParams = new LoginParams(id, title, handler, doublePIN, isPUK, certChain);
			KeyBoardBehaviour<PrivateKeyLogin> boardBehaviour = new PasswordCounterBehaviour<>(LoginResult::new, null,
					1, 0, id);

			LoginResult<PrivateKeyLogin> result = callDialog(DIALOG_TYPE.CERT_INFO, loginParams, boardBehaviour);
			if (result.getError() != null) {
				throw new ANFPrivateKeyException(result.getError());
			}
			return result.getResult().getPin();
		} else {
			log.info(new Object[] { "visual messages is disabled", Level.WARN });
		}
		throw new NOPINException();
	}

	/**
	 * Holds the class lock for the whole dialog, so prompts never overlap. The reused or new
	 * container is reset before use. An exception from a dialog is logged and leaves result null.
	 */
	private static <LOGINRESULT> LoginResult<LOGINRESULT> callDialog(DIALOG_TYPE type, LoginParams loginParams,
			KeyBoardBehaviour<LOGINRESULT> boardBehaviour) throws NOPINException {
		LoginResult<LOGINRESULT> result = null;
		KeyBoard keyBoard = new KeyBoard();
		boolean ok = false;
		try (Locker locker = LockerImpl.lock(KeyBoardHandler.class.toString())) {
			String title = loginParams.getTitle();
			PasswordContainer passwordContainer = !availables.isEmpty() ? availables.removeFirst()
					: PasswordContainerFactory.getContainer();
			passwordContainer.reset();
			switch (type) {
			case SIMPLE:
				try {
					if (useVirtualKeyboard) {
						if (loginParams.isPuk()) {
							result = keyBoard.showPUKKeyBoard(passwordContainer, loginParams, boardBehaviour);
						} else {
							result = keyBoard.showPINKeyBoard(passwordContainer, loginParams, boardBehaviour);
						}
					}
					else{ 
						result = showPasswordDialog(passwordContainer, loginParams, boardBehaviour);
					}
				} catch (Exception e) {
					log.error(e);
				}
				break;
			case CERT_INFO:
				X509Certificate[] chain = loginParams.getChain();
				// An empty or missing chain shows nothing and leaves result null, which leads to
				// NOPINException below.
				if (chain != null && chain.length > 0) {
					try {
						if (useVirtualKeyboard) {
							result = keyBoard.showCertKeyBoard(passwordContainer, loginParams, boardBehaviour);
						} else {
							DatosPersonales dp = new DatosPersonales(chain[0].getSubjectX500Principal());
							// Adds the subject CN, OU and serial number of the first certificate
							// in the chain to the prompt.
							String certTitle = title + "\n" + dp.getCN() + ", " + dp.getOU() + ", SN:"
									+ chain[0].getSerialNumber();
							loginParams.setTitle(certTitle);
							result = showPasswordDialog(passwordContainer, loginParams, boardBehaviour);
							
						}
					} catch (Exception e) {
						log.error(e);
					}
				}
				break;
			default:
				;
			}

			// A null result covers a cancelled dialog and an unmatched repeat PIN. The container
			// goes back to the pool, and only on success is it stored under the id through add.
			if (result == null || result.getError() != null) {
				availables.add(passwordContainer);
				throw new NOPINException();
			}
			String id = loginParams.getId();
			add(id, passwordContainer);
		} catch (NOPINException e) {
			throw e;
		} catch (Exception e) {
			log.error(e);
			throw new NOPINException();
		}
		return result;
	}

	// returns the login result, or null if the repeated PIN never matched
	private static <LOGINRESULT> LoginResult<LOGINRESULT> showPasswordDialog(PasswordContainer pass, LoginParams loginParams,
			KeyBoardBehaviour<LOGINRESULT> boardBehaviour) throws NOPINException {
		LoginResult<LOGINRESULT> loginResult = null;
		JFrame f = getFrame();

		try {
			boolean ok = false;

			String title = loginParams.getTitle();
			String result = getPasswordFromDialog(title, f);

			// The first entry is kept and only the confirmation is asked again, up to three times.
			// For example, mismatches on the first two repeats and a match on the third still
			// succeed.
			if (loginParams.isDoublePin()) {
				int i = 3;
				while (!ok && i-- > 0) {
					String result2 = getPasswordFromDialog(title, f);
					if (result.equals(result2)) {
						ok = true;
					}
				}
				if (!ok) {
					msg(Confis.get().getString("MAX_TRIES"));
				}
			} else {
				ok = true;
			}

			if (ok) {
				pass.reset();
				pass.setPassword(result);

				// The behaviour gets the typed PIN and a callback that shows its messages through
				// msg, and its result becomes this method's return value.
				boardBehaviour.accept(new PrivateKeyLogin(result.toCharArray()), message -> msg(message));
				loginResult = boardBehaviour.getResult();
			}
		} finally {
			f.dispose();
		}
		return loginResult;
	}

	private static String getPasswordFromDialog(String title, JFrame f) throws NOPINException {
		JPanel panel = new JPanel();

		panel.setLayout(new GridLayout(2, 1));

		JLabel label = new JLabel(title);

		JPasswordField pass = new JPasswordField(10);
		panel.add(label);
		panel.add(pass);

		pass.setFocusable(true);
		pass.requestFocus();
		pass.requestFocusInWindow();
		String[] options = new String[] { "OK", "Cancel" };
		int option = JOptionPane.showOptionDialog(f, panel, Confis.get().getString("192"), JOptionPane.YES_NO_CANCEL_OPTION,
				-1, null, options, options[0]);

		// showOptionDialog returns the chosen index, so only the first button ("OK", index 0)
		// matches OK_OPTION. Cancel or closing the window shows a message and throws
		// NOPINException.
		if (option == JOptionPane.OK_OPTION) {
			char[] password = pass.getPassword();
			return new String(password);
		} else {
			msg(Confis.get().getString("33"));
			throw new NOPINException();
		}

	}

	/**
	 * Can only be changed on Linux, through setUseVirtualKeyboard.
	 */
	private static boolean useVirtualKeyboard = true;

	public static void setPINConfig(PINConfig pIN_CONFIG) {
		KeyBoardHandler.pinConfig = pIN_CONFIG;
	}

	/**
	 * addEraser reads this on every add, so a change affects only containers added afterwards.
	 */
	private static PINConfig pinConfig = PINConfig.ERASE_AFTER_SECS;
	
	public static PINConfig getPinConfig(){
		return pinConfig;
	}
	
	private static ArrayList<Eraser> erasers = new ArrayList<Eraser>();

	private static void addEraser(String id) {
		Eraser e = null;
		// DONT_ERASE still registers a zero-second eraser, which keeps the entry reachable by
		// removeAllInSession. ERASE_AFTER_SECS waits 20 seconds, and ERASE_INMEDIATLY drops the
		// container right away without a thread.
		switch (pinConfig) {
		case DONT_ERASE:
			e = new Eraser(id, 0);
			break;
		case ERASE_AFTER_SECS:
			e = new Eraser(id);
			break;
		case ERASE_INMEDIATLY:
			remove(id);
			break;
		default:
		}

		if (e != null) {
			log.info("creado contenedor de password con id:" + id);
			erasers.add(e);
			e.start();
		}

	}

	public static void setCheck(String text) {
		// A null text turns the check off, and every call clears the stored check value.
		useCheck = text != null;
		checkText = text;
		checkValue = false;
	}

	public static boolean checkValue() {
		return checkValue;
	}

	public static boolean isUseCheck() {
		return useCheck;
	}

	public static String getCheckText() {
		return checkText;
	}

	public static void setCheckValue(boolean checkValue) {
		KeyBoardHandler.checkValue = checkValue;
	}

	public static void setShowMessages(boolean b) {
		showMessages = b;
	}
	
	public static boolean isShowMessages() {
		return showMessages;
	}
	
	public static void setUseVirtualKeyboard(boolean useVirtualKeyboard) {
		// Outside Linux this throws instead of changing the setting.
		if(OSUtils.isLinux()) {
			KeyBoardHandler.useVirtualKeyboard = useVirtualKeyboard;
		} else {
			throw new RuntimeException("this is for linux and you are not in linux");
		}
		
	}

}
