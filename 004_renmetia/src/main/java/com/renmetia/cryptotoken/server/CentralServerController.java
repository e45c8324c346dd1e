/*
 * Declares operations on a central server account: setting its url and credentials, listing
 * localizators by status, activating one with a PIN and PUK, uploading or downloading a PFX, and
 * checking a server Response. The implementation shown rebuilds its client whenever the url, user
 * or password changes.
 */
package com.renmetia.cryptotoken.server;

import anf.centralizados.client.client.CentralClient;
import anf.centralizados.core.json.response.Response;
import anf.centralizados.core.json.response.ResponseActivationResult;

import java.io.File;
import java.io.OutputStream;
import java.util.Set;

public interface CentralServerController {

    /**
     * configura el servidor segun la url
     */
    void configureServerManager(String url);

    /**
     * obtiene la url del servidor
     */
    String getUrl();

    void setUrl(String url);

    void setUser(String user);

    void setPassword(String password);

    String getUser();

    String getPassword();

    Set<String> listPendingLocalizators();

    Set<String> listActiveLocalizators();

    Set<String> listAllLocalizators();

    ResponseActivationResult activateSig(String localizador, String passSig);

    /**
     * The password and puk arrays are the PIN and PUK passed to the server; the two-argument
     * overload prompts the user for them first.
     */
    ResponseActivationResult activateSig(String localizador, String passSig, char[] password, char[] puk);

    boolean parseResponse(Response resp);

    boolean uploadPFX(File pfxFile, String pass, String puk);

    boolean downloadPfx(String pin, String alias, OutputStream outputStream);

    CentralClient createClient();

    CentralClient getClient();
}
