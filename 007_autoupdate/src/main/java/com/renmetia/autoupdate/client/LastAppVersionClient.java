/*
 * Asks the update service for the latest version of an app and parses the JSON reply into an
 * AppVersion. The client path adds the AUTOUPDATE_TOKEN environment value as a query parameter
 * when it is set, and the admin path never does.
 */
package com.renmetia.autoupdate.client;

import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.client.params.OauthParams;
import com.renmetia.oauth.json.JSONFactory;

import java.io.IOException;

public class LastAppVersionClient  extends AbstractClient {

	public LastAppVersionClient(String url, long timeout) {
		super(url, timeout);
	}

	public LastAppVersionClient(String url, long timeout, OauthParams oauthParams) {
	    super(url, timeout, oauthParams);
	}

	public AppVersion lastVersion(String appId) throws IOException{
	    String uri = "/api/client/last-version?appid=" + appId;
	    String token = System.getenv("AUTOUPDATE_TOKEN");
	    if (token != null) {
	        uri = uri + "&token=" + token;
	    }
	    return getLastVersion(uri);
    }

    public AppVersion lastVersionAdmin(String appId) throws IOException{
        String uri = "/api/admin/last-version?appid=" + appId;
        return getLastVersion(uri);
    }

    /**
     * Posts with no body. A failed request and a null response both surface as an IOException with
     * the message APP_VERSION_NOT_FOUND, and the original exception is not kept as the cause.
     */
    private AppVersion getLastVersion(String uri) throws IOException{
        byte[]resp = null;
        try {
            resp = handleRawRequest(uri, "POST", "application/json", null);
        }catch (IOException e) {
            throw new IOException("APP_VERSION_NOT_FOUND");
        }
        if (resp == null) {
            throw new IOException("APP_VERSION_NOT_FOUND");
        }
        return JSONFactory.buildObject(resp, AppVersion.class);
    }

}
