/*
 * Builds one process-wide object that owns a token detector, a token factory built on that
 * detector, a device manager built on the factory, and a default credentials controller. Most
 * instance methods hand tokens, controllers and devices out by forwarding to these objects. The
 * static initializer registers the BouncyCastle provider and binds interfaces to implementations
 * for JSON deserialization before any instance exists. get() creates the instance lazily under a
 * named lock, and destroy() clears it so the next get() builds a new one. The login and key-pair
 * methods report the certificate to the credentials controller before calling the token, and
 * static helpers cover Windows process and registry tasks, proxy-aware connections and a company
 * system property.
 */
package com.renmetia.cryptotoken;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cryptotoken.api.tkmanager.AuthInfo;
import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.credentials.CredentialsController;
import com.renmetia.cryptotoken.credentials.CredentialsControllerFactory;
import com.renmetia.cryptotoken.device.CertificateInfo;
import com.renmetia.cryptotoken.device.DeviceInfo;
import com.renmetia.cryptotoken.device.StoreInfo;
import com.renmetia.cryptotoken.device.impl.CertificateInfoImpl;
import com.renmetia.cryptotoken.device.impl.DeviceInfoImpl;
import com.renmetia.cryptotoken.device.impl.StoreInfoImpl;
import com.renmetia.cryptotoken.impl.ANFCryptoTokenFactoryImpl;
import com.renmetia.cryptotoken.impl.ANFCryptoTokenImpl;
import com.renmetia.cryptotoken.impl.DeviceManagerImpl;
import com.renmetia.cryptotoken.io.LockerImpl;
import com.renmetia.cryptotoken.json.TrayIconShowWindow;
import com.renmetia.cryptotoken.json.TrayIconUserLogin;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.server.CentralServerController;
import com.renmetia.cryptotoken.server.TrayIconClient;
import com.renmetia.cryptotoken.tkmanager.AuthInfoImpl;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.TKManagerPFXRemote;
import com.renmetia.cryptotoken.tkmanager.token.detect.TokenDetector;
import com.renmetia.cryptotoken.tkmanager.token.detect.TokenDetectorClient;
import com.renmetia.cryptotoken.tkmanager.token.detect.impl.TokenDetectorImpl;
import com.renmetia.cryptotoken.tsl.TSLController;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.usb.impl.USBUnitImpl;
import com.renmetia.firmas.utils.Utilities;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.utils.OSUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyPair;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.FailedLoginException;

public final class ANFControl
{
	private static final Logger log = Logger.getLogger(ANFControl.class);

	/**
	 * Fast-path flag read by get() without locking; it is set only inside the locked block after
	 * control holds an instance, and cleared by destroy().
	 */
	private static boolean initialized = false;

	/**
	 * The single shared instance returned by get(); it stays null until the first get() succeeds
	 * or after destroy().
	 */
	private static ANFControl control;
	

	/**
	 * Read by connect() on every call; when true, connections use a fixed HTTP proxy with an
	 * interactive password prompt.
	 */
	private static boolean usingProxy=false;

	/**
	 * Stays null until getTslControl() is first called, which then keeps and reuses the created
	 * controller.
	 */
	private TSLController tslControl;

	private CredentialsController credentialsController;

	private ANFCryptoTokenFactory tokenFactory;

	private DeviceManager deviceManager;

	/**
	 * Created along with the instance and shared: the constructor passes it to the token factory,
	 * and the start, client and isUpdate methods here act on this same object.
	 */
	private TokenDetector tokenDetector = new TokenDetectorImpl(); 

	/**
	 * Only the static references are cleared and nothing is called on the old instance, so the
	 * next get() takes the locked path and constructs a new one.
	 */
	public static void destroy()
	{
		initialized = false;
		control = null;
	}

	/**
	 * Paths relative to the working directory; install() copies each one that exists into the
	 * System32 directory.
	 */
	private static final String libraries[] = new String[]{
		"install/libeay32.dll",
		"install/msvcr71.dll",
		"install/ftd2xx.dll"
	};

	/**
	 * Runs once when the class loads, before get() can build an instance, so the JSON bindings are
	 * in place even for callers that only use the static methods.
	 */
	static
	{
		AgregarProveedor.agregarBouncyCastleProvider();
		loadP11Libs();
		JSONFactory.deserializeInterface(CertificateInfo.class, CertificateInfoImpl.class);
		JSONFactory.deserializeInterface(DeviceInfo.class, DeviceInfoImpl.class);
		JSONFactory.deserializeInterface(StoreInfo.class, StoreInfoImpl.class);
		JSONFactory.deserializeInterface(CertificateInfo.class, CertificateInfoImpl.class);
		JSONFactory.deserializeInterface(USB.class, USBUnitImpl.class);
		JSONFactory.deserializeInterface(AuthInfo.class, AuthInfoImpl.class);
		JSONFactory.deserializeInterface(ANFCryptoToken.class, ANFCryptoTokenImpl.class);
		// The returned mapper is discarded; the call comes after all the interface bindings above
		// are registered.
		JSONFactory.getMapper();
	}

	private static void loadP11Libs()
	{
		if( OSUtils.isWindows() && new File("PKCS11Libs").exists() )
			;
	}

	/**
	 * The order of construction matters: the factory receives the detector and the device manager
	 * receives the factory, so each dependency exists before it is passed on. On Windows the first
	 * successful get() also spawns the registry process in fixAdobeTSULimit().
	 */
	private ANFControl()
	{
		this.tokenFactory = new ANFCryptoTokenFactoryImpl(this.tokenDetector);
		this.deviceManager = new DeviceManagerImpl(this.tokenFactory);
		this.credentialsController = CredentialsControllerFactory.buildDefault();
		OSUtils.getPID();
		if( OSUtils.isWindows() )
			fixAdobeTSULimit();
	}

	/**
	 * Applies the four detection switches and then starts the detector; the no-argument overload
	 * starts it with whatever configuration it already has.
	 */
	public void startTokenDetectorThreads(boolean constantDetect, boolean usbDetect, boolean cardDetect, boolean trayIconDetect){
		this.tokenDetector.configure( constantDetect, usbDetect, cardDetect, trayIconDetect );
		this.tokenDetector.start();
	}
	
	public void startTokenDetectorThreads(){
		this.tokenDetector.start();
	}


	/**
	 * Double-checked creation: once initialized is true the instance is returned without locking.
	 * Otherwise the lambda runs under the lock named "ANFControl", keeps an existing control if
	 * one was already set, and sets initialized. Any Throwable from locking or construction is
	 * logged and null is returned, so callers can receive null.
	 */
	public static ANFControl get()
	{
		if(initialized)
			return control;
		
		LockerImpl locker = LockerImpl.get("ANFControl"); 
		try
		{
			return (ANFControl) locker.lock(i->{
				if( control == null )
					control = new ANFControl();
				
				initialized = true;
				return control;
			}, null);
			
		}
		catch(Throwable e)
		{
			log.error(e);
		}
		return null;
	}

	/**
	 * This and the token getters below forward to tokenFactory; the factory decides which backend
	 * the no-argument form returns.
	 */
	public ANFCryptoToken getInstance()
	{
		return this.tokenFactory.getInstance();
	}

	public ANFCryptoToken getInstancePFX(InputStream pfxStream, char[] pass)
	{
		return this.tokenFactory.getInstancePFX(pfxStream, pass);
	}

	public ANFCryptoToken getInstancePFX(File pfx, char[] pass)
	{
		return this.tokenFactory.getInstancePFX(pfx, pass);
	}

	public ANFCryptoToken getInstancePFXRemote(TKManagerPFXRemote pfx)
	{
		return this.tokenFactory.getInstancePFXRemote(pfx);
	}

	public ANFCryptoToken updateInstance(ManagerType type)
	{
		return this.tokenFactory.updateInstance(type);
	}

	/**
	 * Goes through this class's getInstance(type) with WINDOWS rather than the factory's own
	 * getWindowsInstance().
	 */
	public ANFCryptoToken getWindowsInstance() throws Throwable
	{
		return getInstance(ManagerType.WINDOWS);
	}

	public ANFCryptoToken getInstance(ManagerType type)
	{
		return this.tokenFactory.getInstance(type);
	}

	public ANFCryptoToken getServerDefault()
	{
		return this.tokenFactory.getServerDefault();
	}

	public ANFCryptoToken getServer(String user, String pass)
	{
		return this.tokenFactory.getServer(user, pass);
	}

	public ANFCryptoToken getServer(String user, String pass, boolean usePasswordAsPIN)
	{
		return this.tokenFactory.getServer(user, pass, usePasswordAsPIN);
	}

	public ANFCryptoToken getServer(String user, String pass, char[] pin)
	{
		return this.tokenFactory.getServer(user, pass, pin);
	}

	/**
	 * Registers a listener on the shared detector, which is the same detector the factory was
	 * built on.
	 */
	public void addUpdateClient(TokenDetectorClient client)
	{
		this.tokenDetector.addClient(client);
	}

	public void removeUpdateClient(TokenDetectorClient client)
	{
		this.tokenDetector.removeClient(client);
	}

	/**
	 * Return codes: -3 when the located executable does not exist, -2 when an exception is raised
	 * (it is logged), otherwise the TASKKILL exit value after waiting for it to end. The /F and
	 * /IM options forcibly end every process with that image name.
	 */
	public static int terminateFirefox()
	{
		try
		{
			File firefox = getFirefoxInstalledFile();
			if( !firefox.exists() )
				return -3;
			String command = "TASKKILL /F /IM \"firefox.exe\"";
			Process kill = Runtime.getRuntime().exec(command);
			kill.waitFor();
			return kill!=null?kill.exitValue():-1;
		}
		catch(Exception e)
		{
			log.error(e);
		}
		return -2;
	}

	/**
	 * Launches the located executable without waiting for it; 0 means a process was started, -3
	 * means the file is missing and -2 means an exception was logged.
	 */
	public static int startFirefox()
	{
		try
		{
			File firefox = getFirefoxInstalledFile();
			if( !firefox.exists() )
				return -3;
			Process p = Runtime.getRuntime().exec(firefox.getAbsolutePath());
			return p!=null?0:-1;
		}
		catch(Exception e)
		{
			log.error(e);
		}
		return -2;
	}

	/**
	 * The start is attempted only when termination returned a non-negative exit value, so a
	 * non-zero TASKKILL exit such as 1 still leads to a start. Negative codes from
	 * terminateFirefox are returned unchanged.
	 */
	public static int restartFirefox()
	{
		int terminateFirefox = terminateFirefox();

		if( terminateFirefox >= 0 )
			return startFirefox();

		return terminateFirefox;
	}

	/**
	 * Searches one level deep: each direct subdirectory of the program files directory
	 * (PROGRAMFILES, then ProgramFiles) is listed, and the first entry whose name matches exactly
	 * is returned. Deeper folders are not visited, and null is returned when nothing matches.
	 */
	public static File getFirefoxInstalledFile()
	{
		String progFiles = System.getenv().get("PROGRAMFILES");
		if( progFiles == null )
			progFiles = System.getenv().get("ProgramFiles");
		log.info(progFiles);
		File dir = new File(progFiles);
		if( dir.exists() )
		{
			File[] dirs = dir.listFiles();
			if( dirs != null )
			{
				for(int i=0; i<dirs.length; i++)
				{
					if(dirs[i].isDirectory())
					{
						File[] files = dirs[i].listFiles();
						if( files != null )
							for(int j=0; j<files.length; j++)
								if( files[j].getName().equals("firefox.exe") )
									return files[j];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Logs every system property at info level as "key | value".
	 */
	public static void printProperties()
	{
		Properties properties = System.getProperties();
		Set<Map.Entry<Object, Object>> props = properties.entrySet();
		for(Map.Entry<Object, Object> e : props)
		{
			log.info(e.getKey()+" | "+e.getValue());
		}
	}

	/**
	 * Returns without copying anything when SystemRoot is unset or the os variable does not
	 * contain "windows" in any case. Otherwise each listed library that exists is read whole and
	 * written under SystemRoot\System32 with the same file name. I/O failures propagate as
	 * IOException.
	 */
	public static void install() throws IOException
	{
		String root = System.getenv("SystemRoot");
		if( root == null )
			root = System.getenv("SYSTEMROOT");
		if( root == null )
			return;
		String os = System.getenv("os");
		if( os != null )
		{
			os = os.toLowerCase();
			if( os.contains("windows") )
			{
				root += File.separator+"System32";
				for(int i=0; i<libraries.length; i++)
				{
					File lib = new File(libraries[i]);
					if( lib.exists() )
					{
						byte[] content = Utilities.readFile(lib.getAbsolutePath());
						File dest = new File(root, lib.getName());
						Utilities.writeFile(dest.getAbsolutePath(), content, true);
					}
				}
			}
		}
	}

	/**
	 * Logs every environment variable at info level as "key | value".
	 */
	public static void printEnviroment()
	{
		Map<String, String> env = System.getenv();
		Set<Map.Entry<String, String>> envset = env.entrySet();
		for(Map.Entry<String, String> e : envset)
		{
			log.info(e.getKey()+" | "+e.getValue());
		}
	}

	/**
	 * Reads the detector's updating state, while setUpdate writes to the token factory, so the
	 * setter and this getter act on different objects.
	 */
	public boolean isUpdate()
	{
		return this.tokenDetector.isUpdating();
	}

	public void setUpdate(boolean update)
	{
		this.tokenFactory.setUpdate(update);
	}

	public static void setUsingProxy(boolean usingProxy)
	{
		ANFControl.usingProxy = usingProxy;
	}

	public static boolean isUsingProxy()
	{
		return usingProxy;
	}

	/**
	 * With usingProxy false this is a plain openConnection(). Otherwise the call installs a
	 * process-wide default Authenticator, replacing any earlier one, and opens the connection
	 * through a fixed HTTP proxy. The authenticator prompts the user for the proxy password
	 * through KeyBoardHandler each time credentials are requested.
	 */
	public static URLConnection connect(URL url) throws IOException
	{
		if(usingProxy)
		{
			Authenticator authenticator = new Authenticator()
			{
				@Override
				public PasswordAuthentication getPasswordAuthentication()
				{
					String userName   = "usuario.proxy";
					char[] password=null;
					try
					{
						String id = "proxy";
						password   = KeyBoardHandler.getPassword(
							id,
							"Contraseña del proxy de Internet para el usuario: "+userName,
							false,
							false,
							null
						);
					}
					catch(NOPINException e)
					{
						log.error(e);
					}
					return( new PasswordAuthentication(userName, password) );
				}
			};
			Authenticator.setDefault(authenticator);
			return url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.8.6.43", 3128)));
		}
		return url.openConnection();
	}

	/**
	 * Static shortcut that goes through get() to reach the instance method; setUrlAuthInfo below
	 * uses the same pattern.
	 */
	public static void sendAuthURL(X509Certificate cert) throws FailedLoginException, CertificateEncodingException
	{
		get().sendAuthURLCert(cert);
	}

	public void sendAuthURLCert(X509Certificate cert) throws FailedLoginException, CertificateEncodingException
	{
		credentialsController.sendAuthURL(cert);
	}

	public static void setUrlAuthInfo(String url, String appName, String version, String ip) throws MalformedURLException
	{
		get().setCredentialUrlAuthInfo(url, appName, version, ip);
	}

	public void setCredentialUrlAuthInfo(String url, String appName, String version, String ip) throws MalformedURLException
	{
		credentialsController.setUrlAuthInfo(url, appName, version, ip);
	}

	public void setUrlAuthInfoClear()
	{
		credentialsController.setUrlAuthInfoClear();
	}

	/**
	 * The certificate for this serial number and alias is sent to the auth URL before the token
	 * login runs. The report therefore happens whether or not the login succeeds, and an exception
	 * from sendAuthURL stops the login.
	 */
	public boolean login(ManagerType type, String serialNumber, String alias)
	{
		boolean login = false;
		ANFCryptoToken m = this.tokenFactory.getInstance(type);
		credentialsController.sendAuthURL(m.getCertificate(serialNumber, alias));
		login = m.login(serialNumber, alias);
		return login;
	}

	/**
	 * Same report-then-login sequence as the type-based overload, but on a token the caller
	 * already holds.
	 */
	public boolean login(ANFCryptoToken m, String serialNumber, String alias)
	{
		boolean login = false;
		credentialsController.sendAuthURL(m.getCertificate(serialNumber, alias));
		login = m.login(serialNumber, alias);
		return login;
	}

	/**
	 * The certificate is reported before the key pair is fetched, in the same way as login.
	 */
	public KeyPair getKeyPair(ANFCryptoToken m, String serialNumber, String alias)
	{
		credentialsController.sendAuthURL(m.getCertificate(serialNumber, alias));
		return m.getKeyPair(serialNumber, alias);
	}

	/**
	 * Reads the anf.company system property and falls back to "anf" when it is unset.
	 */
	public static String getCompany()
	{
		String comp = System.getProperty("anf.company");
		if( comp == null )
			return "anf";
		return comp;
	}

	/**
	 * Returns the previous value, or null if there was none, as System.setProperty does; a null
	 * company throws NullPointerException instead of clearing the property.
	 */
	public static String setCompany(String company)
	{
		if( company != null )
		{
			String comp = System.setProperty("anf.company",company);
			return comp;
		}
		throw new NullPointerException("company is null");
	}

	/**
	 * Runs "reg add" to write a DWORD value under a current-user registry key, using the registry
	 * view that matches getArch(). It waits up to one second: if reg has finished it returns reg's
	 * exit code, and if reg is still running it returns -1 and leaves the process running. A
	 * Throwable is logged and also gives -1.
	 */
	public static int fixAdobeTSULimit()
	{
		Process pn;
		try
		{
			pn = Runtime.getRuntime().exec("reg add \"HKCU\\SOFTWARE\\Adobe\\Acrobat Reader\\DC\\Security\\cASPKI\\cAdobe_TSPProvider\" /v iSize /t REG_DWORD /d 10240 /f /reg:"+getArch()+" ");
			if(pn.waitFor(1, TimeUnit.SECONDS))
			{
				int exitValue = pn.exitValue();
				log.info("valor de salida de fixAdobeTSULimit "+exitValue);
				return exitValue;
			}
		}
		catch(Throwable e)
		{
			log.error(e);
		}
		log.info("valor de salida de fixAdobeTSULimit -1");
		return -1;
	}

	/**
	 * Reports 64 when the process architecture ends in "64", or when PROCESSOR_ARCHITEW6432, which
	 * Windows sets for a 32-bit process on a 64-bit system, ends in "64"; otherwise it reports 32.
	 * Example: a 32-bit JVM on 64-bit Windows sees x86 and AMD64, which gives 64.
	 */
	private static int getArch()
	{
		final String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		final String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

		// && binds before ||, so the null check guards only the PROCESSOR_ARCHITEW6432 test.
		final String realArch = arch.endsWith("64")
								|| wow64Arch != null && wow64Arch.endsWith("64")
			? "64" : "32";

		return Integer.valueOf(realArch);
	}

	/**
	 * A successful login to the local auth server counts as proof that the tray icon is running;
	 * any exception counts as not running.
	 */
	public static boolean isTrayIconRunning()
	{
		TrayIconUserLogin result = null;
		try
		{
			result = TrayIconClient.loginToLocalAuthServer();
		}
		catch(Exception e)
		{
		}
		return result != null;
	}

	/**
	 * True only when a response comes back with its result flag set; an IOException gives false.
	 */
	public static boolean showTrayIcon()
	{
		TrayIconShowWindow result = null;
		try
		{
			result = TrayIconClient.openTrayIconWindows();
		}
		catch(IOException e)
		{
		}
		return result != null && result.isResult();
	}

	@Deprecated
	public void configureServerManager(String url)
	{
		this.tokenFactory.configureServerManager(url);
	}

	/**
	 * Creates the controller on the first call and returns the same object afterwards.
	 */
	public TSLController getTslControl()
	{
		if( this.tslControl == null )
			this.tslControl = new TSLController();

		return tslControl;
	}

	public CentralServerController getCentralServerController(String user, String pass)
	{
		return this.tokenFactory.getCentralServerController(user, pass);
	}

	public CentralServerController getCentralServerController()
	{
		return this.tokenFactory.getCentralServerController();
	}

	public CredentialsController getCredentialsController()
	{
		return credentialsController;
	}

	public boolean isActiveType(ManagerType type)
	{
		return tokenFactory.isActiveType(type);
	}

	public DeviceManager getDeviceManager()
	{
		return deviceManager;
	}

	public ANFCryptoTokenFactory getTokenFactory()
	{
		return tokenFactory;
	}
}
