/*
 * Implements the central server controller on top of a CentralClient that CentralClientFactory
 * builds from the current user, password and url. Each setter rebuilds the client at once, and
 * getClient builds one lazily if none exists. Server calls go through parseResponse, which returns
 * true or throws ANFCentralServerError, so the list, upload and download methods learn of a
 * failure through that exception.
 */
package com.renmetia.cryptotoken.server.impl;

import anf.centralizados.client.client.CentralClient;
import anf.centralizados.client.client.CentralClientFactory;
import anf.centralizados.core.json.response.Response;
import anf.centralizados.core.json.response.ResponseActivationResult;
import anf.centralizados.core.json.response.ResponseGetPfx;
import anf.centralizados.core.json.response.ResponseGetSigs;
import anf.centralizados.core.json.response.obj.impl.ResponseSigImpl;

import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCentralServerError;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.server.CentralServerController;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

public class CentralServerControllerImpl implements CentralServerController {
	
	private static final Logger log = Logger.getLogger(CentralServerControllerImpl.class);
	
	/**
	 * The default url comes from the central.server.url system property. The no-argument
	 * constructor builds no client and leaves that to getClient.
	 */
	private String url = System.getProperty("central.server.url", "https://central-server.example/");
	private String user;
	private String password;
	private CentralClient client;
	
	public CentralServerControllerImpl() {
	}
	
	public CentralServerControllerImpl(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
		// Builds the client immediately, so a factory failure surfaces from this constructor as
		// ANFCentralServerError.
		this.updateClient();
	}

	@Override
	public void configureServerManager(String url) {
		this.setUrl(url);
	}

	@Override
	public String getUrl() {
		return this.url;
	}
	
	@Override
	public void setUrl(String url) {
		this.url = url;
		this.updateClient();
	}
	
	@Override
	public void setUser(String user) {
		this.user = user;
		// Each setter builds a new client, so setting the user and then the password creates two
		// clients, and only the second has both values.
		this.updateClient();
	}
	
	@Override
	public void setPassword(String password) {
		this.password = password;
		this.updateClient();
	}
	
	@Override
	public String getUser() {
		return user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public Set<String> listPendingLocalizators() {
		return this.listLocalizators(false);
	}

	@Override
	public Set<String> listActiveLocalizators() {
		return this.listLocalizators(true);
	}

	@Override
	public Set<String> listAllLocalizators() {
		return this.listLocalizators(null);
	}
	
	/**
	 * null selects all entries; true keeps those with status TRAMITADO, and false keeps every
	 * other entry, including those with a null status. Example: statuses TRAMITADO, PENDIENTE and
	 * null with active=false give the last two. The TreeSet sorts the localizators and drops
	 * duplicates.
	 */
	private Set<String> listLocalizators(Boolean active) {
		final Set<String> localizators = new TreeSet<String>();
		final ResponseGetSigs sigs = this.getClient().getSigs();
		if (this.parseResponse(sigs)) {
			final List<ResponseSigImpl> result = sigs.getResult();
			result.forEach(res -> {
				if (active == null || active == (res.getStatus() != null && res.getStatus().equals("TRAMITADO"))) {
					localizators.add(res.getLocalizador());
				}
			});
		}
		return localizators;
	}
	
	@Override
	public CentralClient getClient() {
	   if (this.client == null){
	      this.updateClient();
      }
		return this.client;
	}
	
	private void updateClient () {
		this.client = this.createClient();
	}
	
	@Override
	public ResponseActivationResult activateSig(String localizador, String passSig) {
		String title = Confis.get().getString("importAliasCentral");
		// Prompts for the PIN and then the PUK through KeyBoardHandler, with titles taken from
		// Confis, then delegates to the four-argument overload.
		char[] pin = KeyBoardHandler.getPassword(localizador, title, true, false, null);
		title = Confis.get().getString("insertPUK");
		char[] puk = KeyBoardHandler.getPassword(localizador + "-puk", title, true, true, null);
		return this.activateSig(localizador, passSig, pin, puk);
	}
	
	@Override
	public ResponseActivationResult activateSig(String localizador, String passSig, char[] password, char[] puk) {
		return this.getClient().activateSig(localizador, passSig, new String(password), new String(puk));
	}
	
	@Override
	public boolean parseResponse(Response resp) {
		ANFCentralServerError exc = null;	
		
		if (resp != null) {
			// An errorId becomes an exception even when the response succeeded; in that case it is
			// only logged.
			if(resp.getErrorId() != null) {
			   exc = new ANFCentralServerError(resp.getErrorId());
			}
			if(resp.isSuccess()) {
			   if (exc != null) {
                  log.error(exc);
              }
				// Returns true here. Every other path ends in the throw below: a failed response
				// without an errorId gets a bare ANFCentralServerError, and a null response gets
				// one naming the url.
				return resp.isSuccess();
			} else if (exc == null) {
			   exc = new ANFCentralServerError();
			}
		} else {
			exc = new ANFCentralServerError("NULL_RESPONSE:" + this.getUrl());
		}
		
		throw exc;
	}
	
	@Override
	public boolean uploadPFX(File pfxFile, String pass, String puk) {
		boolean success = true;	
		byte[] content = null;
		try (FileInputStream in = new FileInputStream(pfxFile)) {
			content = IOUtils.toByteArray(in);
			Response pfxResp = this.getClient().loadPfx(content, pass, puk);
			success = this.parseResponse(pfxResp);	
		} catch (Exception e) {
			success = false;
			throw (new ANFCentralServerError("ERR_UPLOAD_PFX", e)); 
		}
		return success;
	}

	@Override
	public boolean downloadPfx(String pin, String alias, OutputStream outputStream ) {
		try {
			ResponseGetPfx pfxResp = this.getClient().getPfx(pin, alias);
			// Writes only when the response succeeded and carries a non-empty byte array. A
			// successful but empty result returns false, and a failed response's unchecked error
			// passes through unwrapped.
			if (this.parseResponse(pfxResp) && pfxResp.getResult() != null && pfxResp.getResult().length > 0) {
				IOUtils.write(pfxResp.getResult(),outputStream);
				return true;
			}
		} catch (IOException e) {
			throw (new ANFCentralServerError("ERR_DOWNLOAD_PFX", e)); 
		}
		
		return false;
	}

	@Override
	public CentralClient createClient() {
      try {
         return CentralClientFactory.createClient(this.getUser(), this.getPassword(), this.url);
      } catch (Exception e) {
         // Keeps the factory exception's message but passes on its cause, not the exception
         // itself.
         throw new ANFCentralServerError(e.getMessage(), e.getCause());
      }
   }
	
}
