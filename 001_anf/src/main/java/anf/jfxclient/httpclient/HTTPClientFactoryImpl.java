/*
 * A singleton that sends JSON GET and POST requests with an OAuth bearer token and returns the
 * reply as a Vert.x JsonObject. Each call builds its own HTTP client and closes it in
 * try-with-resources. It delegates to executeRequest, which accepts only status 200. Other
 * statuses become an IOException, which is logged together with transport errors and rethrown as
 * HTTPClientException.
 */
package anf.jfxclient.httpclient;

import anf.jfxclient.exceptions.HTTPClientException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.oauth.OauthTokenGenerator;

import com.renmetia.oauth.client.params.OauthParams;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.Charsets;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class HTTPClientFactoryImpl implements IHTTPClientFactory {

    private static final HTTPClientFactoryImpl httpClientFactory = new HTTPClientFactoryImpl();

    private HTTPClientFactoryImpl() {
    }

    public static HTTPClientFactoryImpl getHttpClientFactory() {
        return httpClientFactory;
    }

    @Override
    public JsonObject makeHTTPPost(String serviceURL, OauthParams oauthParams, JsonObject requestJson){
        // A new client per call, built with useSystemProperties, so JVM settings such as proxy and
        // TLS properties apply.
        try( CloseableHttpClient client = HttpClients.custom().useSystemProperties().build()){
            HttpPost httpPost = new HttpPost(serviceURL);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            // The token is obtained through OauthTokenGenerator on every request, before any
            // network I/O for this call.
            httpPost.setHeader("Authorization", "Bearer " + OauthTokenGenerator.getOauthToken(oauthParams));
            // A null requestJson sends a POST with no body.
            if (requestJson != null) {
                StringEntity entity = new StringEntity(requestJson.toString(), StandardCharsets.UTF_8);
                httpPost.setEntity(entity);
            }
            return executeRequest(client, httpPost);
        } catch (IOException e) {
            Log4jFacade.logException(HTTPClientFactoryImpl.class, e.getMessage(), e);
            throw new HTTPClientException(e);
        }
    }

    @Override
    public JsonObject makeHTTPGet(String serviceURL, OauthParams oauthParams) {
        try( CloseableHttpClient client = HttpClients.custom().useSystemProperties().build()){
            HttpGet httpGet  = new HttpGet(serviceURL);
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            httpGet.setHeader("Authorization", "Bearer " + OauthTokenGenerator.getOauthToken(oauthParams));

            return executeRequest(client, httpGet);
        } catch (IOException e) {
            Log4jFacade.logException(HTTPClientFactoryImpl.class, e.getMessage(), e);
            throw new HTTPClientException(e);
        }
    }

    private JsonObject executeRequest(CloseableHttpClient client, HttpUriRequestBase request) throws IOException {
        // This execute overload hands the response to the handler and releases it afterwards, so
        // the body must be read inside the lambda.
        return client.execute(request, res -> {
            // Only exactly 200 counts as success; 201 or 204 go to the error branch.
            if (res.getCode() == HttpStatus.SC_OK ) {
                HttpEntity responseEntity = res.getEntity();
                String encodingHeader = responseEntity.getContentEncoding();

                // With no content encoding on the entity, UTF-8 is used; otherwise that value is
                // resolved as a charset name.
                Charset encoding = encodingHeader == null
                        ? StandardCharsets.UTF_8
                        : Charsets.toCharset(encodingHeader);

                String jsonResponse = EntityUtils.toString(responseEntity, encoding);
                // The body must be a JSON object; an array or empty body fails here with a Vert.x
                // decode error, outside the IOException handling.
                return new JsonObject(jsonResponse);
            } else {
                // The message reads like "Not Found 404"; callers receive it wrapped in
                // HTTPClientException.
                throw new IOException(res.getReasonPhrase() + " " + res.getCode());
            }
        });
    }

}
