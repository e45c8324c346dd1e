/*
 * Posts an empty body to the test-client auth-token endpoint and returns the response bytes as a
 * String, decoded with the platform default charset.
 */
package com.renmetia.autoupdate.client;

import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.client.params.OauthParams;

import java.io.IOException;

public class TokenClient extends AbstractClient {

    public TokenClient(String url, long timeout, OauthParams oauthParams) {
        super(url, timeout, oauthParams);
    }

    public String requestToken() throws IOException {
        byte[] resp = handleRawRequest("/api/test-client/auth-token", "POST",
                new byte[0], null);

        return new String(resp);
    }
}
