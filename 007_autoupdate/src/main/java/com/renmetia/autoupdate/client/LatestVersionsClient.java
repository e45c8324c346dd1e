/*
 * Fetches the list of file versions for an app id and version. The admin endpoint is called with a
 * null token, and the client endpoint with the AUTOUPDATE_TOKEN environment value. Both delegate
 * to the four-argument latestVersions, which sends a LatestVersionsRequest and unwraps the
 * LatestVersionsResponse.
 */
package com.renmetia.autoupdate.client;

import com.renmetia.autoupdate.client.model.FileVersion;
import com.renmetia.autoupdate.client.model.LatestVersionsRequest;
import com.renmetia.autoupdate.client.model.LatestVersionsResponse;
import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.client.params.OauthParams;

import java.io.IOException;
import java.util.List;

public class LatestVersionsClient extends AbstractClient {
	public LatestVersionsClient(String url, long timeout) {
		super(url, timeout);
	}

	public LatestVersionsClient(String url, long timeout, OauthParams oauthParams) {
	    super(url, timeout, oauthParams);
	}

	public List<FileVersion> latestVersionsAdmin(String appId, String version) throws IOException{
	    return latestVersions("/api/admin/latest-versions", appId, version, null);
    }

	public List<FileVersion> latestVersions(String appId, String version) throws IOException{
	    return latestVersions("/api/client/latest-versions", appId, version,
                System.getenv("AUTOUPDATE_TOKEN"));
    }

    public List<FileVersion> latestVersions(
            String uri, String appId, String version, String token) throws IOException{
        LatestVersionsRequest request = new LatestVersionsRequest(appId, version);
        request.setToken(token);
        LatestVersionsResponse resp = handleJsonRequest(uri, request, LatestVersionsResponse.class).get();

        // An unsuccessful response becomes an IOException carrying the server's error text, or
        // ERR_LATEST_VERSIONS when the response has none. On success the versions list is returned
        // as the response holds it.
        if (!resp.isSuccess()) {
            throw new IOException(resp.getError() != null ? resp.getError() : "ERR_LATEST_VERSIONS");
        }
        return resp.getVersions();
    }
}
