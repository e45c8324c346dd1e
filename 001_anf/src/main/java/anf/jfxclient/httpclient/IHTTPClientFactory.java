/*
 * Contract for JSON HTTP calls that use OAuth parameters and return the parsed response object.
 */
package anf.jfxclient.httpclient;

import com.renmetia.oauth.client.params.OauthParams;

import io.vertx.core.json.JsonObject;

public interface IHTTPClientFactory {

    JsonObject makeHTTPPost(String serviceURL, OauthParams oauthParams, JsonObject requestJson);

    JsonObject makeHTTPGet(String serviceURL, OauthParams oauthParams);

}
