/*
 * Asks the server whether an SMS password is needed for a locator. It sends the same JSON request
 * to two endpoints at once on pooled threads and waits for both to finish. It returns true if
 * either says so, and throws if either request failed.
 */
package anf.jfxclient.api;

import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.util.CompilationDataUtil;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.Charsets;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmsRequiredService {

	private static final Logger log = LogManager.getLogger(SmsRequiredService.class);

	/**
	 * Each phase (pool lease, connect, response) is capped at 3000 ms, so a dead endpoint fails in
	 * about 3 s instead of hanging the wait below.
	 */
	private RequestConfig requestConfig = RequestConfig.custom()
			.setConnectionRequestTimeout(3000, TimeUnit.MILLISECONDS)
			.setConnectTimeout(3000, TimeUnit.MILLISECONDS)
			.setResponseTimeout(3000, TimeUnit.MILLISECONDS)
			.build();
	
	
	
	public boolean isSMSPasswordRequired(String locator) throws Exception { 

		//guardamos los valores de cada invocación y la excepción si se produce
		final boolean[] isSMSRequired = {false, false};
		final AtomicReference<Exception> connectError = new AtomicReference<>();

        final CountDownLatch latch = new CountDownLatch(2);
        ExecutorService cachedPool = Executors.newCachedThreadPool();

		cachedPool.execute(() -> {
    		try {
				isSMSRequired[0] = isSMSPassRequiredRequest(locator, false);
			} catch (Exception e) {
    			log.catching(e);
				connectError.set(e);
			} finally {
				latch.countDown();
			}
		});
		cachedPool.execute(() -> {
			try {
				isSMSRequired[1] = isSMSPassRequiredRequest(locator, true);
			} catch (Exception e) {
				log.catching(e);
				connectError.set(e);
			} finally {
				latch.countDown();
			}
		});
		// await blocks until both tasks have counted down, so the error check and the OR below see
		// both outcomes. An error wins even if the other call returned true.
		while (latch.getCount() > 0) {
			latch.await();
			if (connectError.get() != null) {
				throw connectError.get();
			}
		}
		return isSMSRequired[0] || isSMSRequired[1];
	}

	private boolean isSMSPassRequiredRequest(String locator, boolean useSigParams) throws Exception {
	
		boolean isSMSRequired = false;

		// A null or empty locator sends nothing and gives false.
		if (locator != null && !locator.equalsIgnoreCase("")) {
			
			locator = locator.trim();

			try (CloseableHttpClient client = HttpClients.custom()
					.useSystemProperties()
					.build()) {
				// The "/sig/download" suffix is swapped for an endpoint path, so "X/sig/download"
				// becomes "X/registry" with sig params and later "X/registry/sms-required".
				String serverURL = useSigParams ? CompilationDataUtil.getProperty("server.url").replace("/sig/download", "") + "/registry" : CompilationDataUtil.getProperty("sig.server.url").replace("/sig/download", "") + "/request";

				serverURL = serverURL + "/sms-required";

				HttpPost httpPost = new HttpPost(serverURL);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setConfig(requestConfig);

				JsonObject locatorJsonObject = new JsonObject()
						.put("localizator", locator);

				// Body shape: {"request":{"localizator":"<locator>"}}.
				String json = new JsonObject()
						.put("request", locatorJsonObject)
						.toString();

				StringEntity entity = new StringEntity(json, StandardCharsets.UTF_8);
				httpPost.setEntity(entity);

				String url = serverURL;

				// Any status but 200 raises an IOException with the reason and code, for example
				// "Not Found 404".
				isSMSRequired = client.execute(httpPost, res -> {
					if (res.getCode() == 200) {
						HttpEntity responseEntity = res.getEntity();
						String encodingHeader = responseEntity.getContentEncoding();
						Charset encoding = (encodingHeader == null) ? StandardCharsets.UTF_8 : Charsets.toCharset(encodingHeader);
						String jsonResponse = EntityUtils.toString(responseEntity, encoding);
						JsonObject body = new JsonObject(jsonResponse);
						log.debug("respuesta de {}: {}", url, jsonResponse);
						// This error marker means the locator is unknown to the server, which
						// counts as no SMS needed rather than as a failure.
						if (jsonResponse.contains("ERR_REGISTRY_NOT_FOUND")) {
							return false;
						}
						// True if the text "true" appears anywhere in the re-serialized body.
						return body.toString().contains("true");

					} else {
						//comprobar mas respuestas posibles
						throw new IOException((res.getReasonPhrase() + " " + res.getCode()));
					}
				});

			} catch (Exception e) {
				// Logged, then rethrown so the calling task stores it in connectError.
				Log4jFacade.logException(ActivatorUtils.class, e.getMessage(), e);
				throw e;
			}
		} 
		
		return isSMSRequired;
	}
}
