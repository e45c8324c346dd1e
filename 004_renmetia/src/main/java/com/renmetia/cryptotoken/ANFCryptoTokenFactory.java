/*
 * Contract for producing ANFCryptoToken backends: local ones by ManagerType, ones built from a PFX
 * file or stream, a remote PFX one, and server-backed ones with a user, a password and an optional
 * PIN, along with central server controllers. It extends TokenDetectorClient, so an implementation
 * can receive token detection events. ANFControl builds its implementation on its own detector and
 * forwards most calls to it.
 */
package com.renmetia.cryptotoken;

import com.renmetia.cryptotoken.server.CentralServerController;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.TKManagerFactory;
import com.renmetia.cryptotoken.tkmanager.TKManagerPFXRemote;
import com.renmetia.cryptotoken.tkmanager.token.detect.TokenDetectorClient;

import java.io.File;
import java.io.InputStream;

public interface ANFCryptoTokenFactory extends TokenDetectorClient
{
	public boolean isActiveType(ManagerType type);

	public void disablePlugAndSign();

	public ANFCryptoToken getInstance();

	public ANFCryptoToken getInstancePFX(InputStream pfxStream, char[] pass);

	public ANFCryptoToken getInstancePFX(File pfx, char[] pass);

	public ANFCryptoToken getInstancePFXRemote(TKManagerPFXRemote pfx);

	public ANFCryptoToken updateInstance(ManagerType type);

	public ANFCryptoToken getWindowsInstance();

	public ANFCryptoToken getInstance(ManagerType type);

	public boolean isUpdate();

	public void setUpdate(boolean update);

	public ANFCryptoToken getServerDefault();

	/**
	 * The three credential overloads differ only in where the PIN comes from: not given, taken
	 * from the password when the flag is set, or passed explicitly.
	 */
	public ANFCryptoToken getServer(String user, String pass);

	public ANFCryptoToken getServer(String user, String pass, boolean usePasswordAsPIN);

	public ANFCryptoToken getServer(String user, String pass, char[] pin);

	public CentralServerController getCentralServerController();
	
	public TKManagerFactory getManagerFactory();

	public void configureServerManager(String url);

	public CentralServerController getCentralServerController(String user, String pass);

	public int getTypesCount();

}
