/*
 * Declares the mutable details of a sent certificate request: target URL, locator, raw server
 * response and subject.
 */
package com.renmetia.cryptotoken.activation;

import java.net.URL;

public interface CertRequestInfo {
    public URL getUrl();
    public void setUrl(URL url);
    public String getLocalizador();
    public void setLocalizador(String localizador);
    public String getResponse();
    public void setResponse(String response);
    public String getSubject();
    public void setSubject(String subject);
}
