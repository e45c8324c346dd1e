package com.renmetia.oauth.client;

import com.renmetia.oauth.client.exception.OauthClientException;
import com.renmetia.oauth.client.factory.OauthClientFactory;
import com.renmetia.oauth.client.params.OauthParams;
import com.renmetia.oauth.json.CredentialRequest;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.oauth.json.ResponseWrapper;
import com.renmetia.oauth.json.TokenResponse;
import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cliente de peticiones Oath2
 */
public abstract class AbstractClient implements OauthParamsClient {

	private static final Logger log = LogManager.getLogger(AbstractClient.class);

	protected String url = "https://restapi.authserver.example/";
	protected long timeout = 30000;
	private boolean printRequest;
	private boolean printResponse;
	private String jwt;
	private Date expirationDate = null;

	private OauthClient oauthClient;
	private CredentialRequest oauthRequest;

	/**
	 * Without OauthParams, oauthRequest stays null, so getAccessToken returns null and requests go
	 * out with no Authorization header.
	 */
	protected AbstractClient(String url, long timeout) {
		this.url = url;
		this.timeout = timeout;
		log.info("oauth client url " + url + " timeout:" + timeout);
	}

	protected AbstractClient(String url, long timeout, OauthParams oauthParams) {
		this(url, timeout);
		this.setOauthParams(oauthParams);
	}

	@Override
	public void setOauthParams(OauthParams oauthParams) {
		// This replaces the token client and the credentials but keeps the current jwt, which
		// stays in use until it expires or a 401 clears it. The token endpoint always gets a 30000
		// ms timeout, not this client's timeout.
		OauthClientFactory factory = new OauthClientFactory();
		oauthClient = factory.getClient(oauthParams.getAuthUrl(), 30000);
		oauthRequest = new CredentialRequest("client_credentials", oauthParams.getClientId(),
				oauthParams.getClientSecret(), oauthParams.getScope());
	}

	public void setDateFormat(DateFormat dateFormat) {
		// JSONFactory is set statically, so this format applies to every user of JSONFactory, not
		// only this client.
		JSONFactory.setDateFormat(dateFormat);
	}

	/**
	 * Devuelve el token para poder ser usado en las peticiones. Controla si se
	 * necesita solicitar uno nuevo, dependiendo tanto si aun no se tiene token
	 * o ha expirado el tiempo del token.
	 * 
	 * @return Token de accceso
	 */
	public String getAccessToken() {
		if (oauthRequest == null) {
			return null;
		}
		if (checkIfRequestNewToken()) {
			TokenResponse accessToken;
			try {
				log.info("requesting new access token");
				// This is taken before the token call, so adjustment covers the server clock
				// offset plus the request latency.
				Date requestDate = new Date();
				accessToken = oauthClient.requestAccessToken(oauthRequest);
				jwt = accessToken.getAccess_token();

				// jwt is stored before decoding. If decoding fails, or iat or exp is missing, the
				// call throws while expirationDate keeps its previous value.
				DecodedJWT decode = JWT.decode(jwt);
				long adjustment = decode.getIssuedAt().getTime() - requestDate.getTime();

				// Expiry is moved one minute earlier and shifted by the offset. Example: exp
				// 12:00:00 from a server 5000 ms ahead gives 12:00:00 - 60 s - 5 s = 11:58:55
				// local time.
				Calendar cal = Calendar.getInstance();
				cal.setTime(decode.getExpiresAt());
				cal.add(Calendar.MINUTE, -1);
				cal.add(Calendar.MILLISECOND, (int) -adjustment);
				expirationDate = cal.getTime();
				log.debug("new expiration date: {}", expirationDate);
				// Every new token delays its first use by client.offset.time ms, which defaults to
				// 1000.
				waitOffsetTime();
			} catch (Throwable e) {
				log.catching(e);
				throw new OauthClientException(e);
			}
		}
		return jwt;
	}

	private void waitOffsetTime() {
		String offsetTimeLocal = System.getProperty("client.offset.time", "1000");
		if (offsetTimeLocal != null) {
			// A non-numeric or negative value, or an interrupt, is swallowed and the method
			// returns without waiting further. The interrupt status is cleared.
			try {
				int offsetTime = Integer.parseInt(offsetTimeLocal);
				Thread.sleep(offsetTime);
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * comprobamos si hace falta pedir un nuevo token o se puede usar el ya
	 * existente
	 * 
	 * @return <code>true</code> si se necesita uno nuevo, false en otro caso.
	 */
	private boolean checkIfRequestNewToken() {
		if (jwt == null) {
			log.info("token is null");
			return true;
		}

		if (expirationDate == null) {
			log.info("exp date is null");
			return true;
		}

		if (expired()) {
			log.info("token expired on: " + expirationDate + " and now is " + new Date());
			return true;
		}
		return false;
	}

	/**
	 * @return <code>true</code> si el tiempo de expiración es anterior a la
	 *         fecha actual.
	 */
	private boolean expired() {
		// The test is strictly after, so at the exact expiration instant the cached token is still
		// reused.
		return new Date().after(expirationDate);
	}

	/**
	 * Devuelve el token para las cabeceras de las peticiones.
	 * 
	 * @return String con el token de autorización.
	 */
	protected String getBearerHeader() {
		return "Bearer " + getAccessToken();
	}

	/**
	 * Función auxiliar para facilitar las peticiones con los parámetros más
	 * habituales. Se manda uso por post a la url raiz de la app.
	 * 
	 * @param request
	 *            objeto modelo que se mandará vía json en la petición.
	 * @param respClass
	 *            clase del objeto modelo que se recibe como respuesta.
	 * @return respuesta con los distintos status y el objeto de la respuesta.
	 * @throws IOException
	 *             errores en el acceso a la red.
	 */
	protected <Request, Response> AtomicReference<Response> handleJsonRequest(Request request, Class<Response> respClass)
			throws IOException {
		// An empty uri posts to the base url itself.
		return handleJsonRequest("", request, respClass);
	}

	/**
	 * Función auxiliar para facilitar las peticiones con los parámetros más
	 * habituales. Uso por post a la url especificada.
	 * 
	 * @param uri
	 *            URI a la que se enviará la petición
	 * @param request
	 *            objeto modelo que se mandará vía json en la petición.
	 * @param respClass
	 *            clase del objeto modelo que se recibe como respuesta.
	 * @return respuesta con los distintos status y el objeto de la respuesta.
	 * @throws IOException
	 *             errores en el acceso a la red.
	 */
	protected <Request, Response> AtomicReference<Response> handleJsonRequest(String uri, Request request,
			Class<Response> respClass) throws IOException {

		AtomicReference<Response> result = new AtomicReference<>();

		// The UTF-8 transformer passes the body through unchanged, so the server must already
		// answer in the ResponseWrapper shape.
		result.set(handleRequest(uri, request, respClass, bytes -> new String(bytes, StandardCharsets.UTF_8), "POST",
				"request"));

		return result;
	}

	/**
	 * Función general que realiza las peticiones.
	 * 
	 * @param uri
	 *            URI a la que se enviará la petición
	 * @param request
	 *            objeto modelo que se mandará vía json en la petición.
	 * @param respClass
	 *            clase del objeto modelo que se recibe como respuesta.
	 * @param jsonTransformer
	 *            lambda que transforma de byte[] a string. Si es función
	 *            nula(<code>null</code>) se construye un Json para la respuesta.
	 * @param method
	 *            Método por cual se quiere hacer la petición, GET, POST, ...
	 * @param jsonRoot
	 *            propiedad raíz para el request
	 * @return respuesta con los distintos status y el objeto de la respuesta.
	 * @throws IOException
	 *             errores en el acceso a la red.
	 */
	public <Request, Response> Response handleRequest(String uri, Request request, Class<Response> respClass,
			Function<byte[], String> jsonTransformer, String method, String jsonRoot) throws IOException {
		byte[] requestContent = null;
		if (request != null) {
			String json = JSONFactory.buildJSON(request, jsonRoot);
			requestContent = json.getBytes(StandardCharsets.UTF_8);
			if (printRequest) {
				log.info("REQUEST:\n" + new String(requestContent));
			}
		}
		byte[] content = handleRawRequest(uri, method, "application/json", requestContent);
		String json = null;
		if (jsonTransformer == null) {
			// This wraps a bare payload under "response" to fit ResponseWrapper. An empty body
			// gives invalid JSON, and readValue then throws.
			json = "{\"response\":" + new String(content, StandardCharsets.UTF_8) + "}";
		} else {
			json = jsonTransformer.apply(content);
		}
		if (printResponse) {
			log.info("RESPONSE:\n" + json);
		}
		// This builds ResponseWrapper<respClass>, so the generic response field binds to the
		// caller's class.
		JavaType type = JSONFactory.getMapper().getTypeFactory().constructParametricType(ResponseWrapper.class,
				respClass);
		ResponseWrapper<Response> wrapper = JSONFactory.getMapper().readValue(json, type);
		return wrapper.getResponse();
	}

	/**
	 * Función general que realiza las peticiones.
	 * 
	 * @param uri
	 *            URI a la que se enviará la petición
	 * @param method
	 *            Método por cual se quiere hacer la petición, GET, POST, ...
	 * @param contentType
	 *            tipo de contenido de la petición.
	 * @param requestContent
	 *            contenido que se mandará en la petición.
	 * @return contenido de la respuesta.
	 * @throws IOException
	 *             errores en el acceso a la red.
	 */
	public byte[] handleRawRequest(String uri, String method, String contentType, byte[] requestContent)
			throws IOException {
		Map<String, String> headers = new TreeMap<>();
		headers.put("Content-type", contentType);
		return handleRawRequest(uri, method, requestContent, headers);
	}

	/**
	 * Función general que realiza las peticiones.
	 * 
	 * @param uri
	 *            URI a la que se enviará la petición
	 * @param method
	 *            Método por cual se quiere hacer la petición, GET, POST, ...
	 * @param requestContent
	 *            contenido que se mandará en la petición.
	 * @param headers
	 *            cabeceras de la petición.
	 * @return contenido de la respuesta.
	 * @throws IOException
	 *             errores en el acceso a la red.
	 */
	public byte[] handleRawRequest(String uri, String method, byte[] requestContent, Map<String, String> headers)
			throws IOException {
		// The public entry points allow one retry after a 401.
		return handleRawRequest(uri, method, requestContent, headers, true);
	}

	/**
	 * Función general que realiza las peticiones.
	 * 
	 * @param uri
	 *            URI a la que se enviará la petición
	 * @param method
	 *            Método por cual se quiere hacer la petición, GET, POST, ...
	 * @param requestContent
	 *            contenido que se mandará en la petición.
	 * @param headers
	 *            cabeceras de la petición.
	 * @param retryOauth
	 *            has to retry
	 * @return contenido de la respuesta.
	 * @throws IOException
	 *             errores en el acceso a la red.
	 */
	private byte[] handleRawRequest(String uri, String method, byte[] requestContent, Map<String, String> headers,
			boolean retryOauth) throws IOException {
		log.info("oauth url=" + url + " uri:" + uri);
		URL urlConn = new URL(url + uri);
		HttpURLConnection httpConn;
		httpConn = (HttpURLConnection) urlConn.openConnection();
		httpConn.setConnectTimeout((int) timeout);
		httpConn.setReadTimeout((int) timeout);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		if (headers != null) {
			// Caller headers are set first, so the Authorization set below replaces any caller
			// value.
			headers.forEach(httpConn::setRequestProperty);
		}
		if (oauthRequest != null) {
			// This may fetch a new token here, offset sleep included, before the request is sent.
			httpConn.setRequestProperty("Authorization", getBearerHeader());
		}
		// This must stay before getOutputStream and connect, because HttpURLConnection rejects a
		// method change once connected.
		httpConn.setRequestMethod(method);
		if (requestContent != null) {
			OutputStream os = httpConn.getOutputStream();
			os.write(requestContent);
			os.flush();
		} else {
			httpConn.connect();
		}
		int responseCode = httpConn.getResponseCode();
		log.debug("response code {} for url {}", responseCode, url);
		// With credentials, a 401 drops the token and repeats the request once with retry
		// disabled, so a second 401 throws. Without credentials, a 401 throws at once.
		if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			if (oauthRequest != null && retryOauth) {
				jwt = null;// null the token
				return handleRawRequest(uri, method, requestContent, headers, false);
			} else {
				throw new OauthClientException("ERR_UNAUTHORIZED");
			}
		}
		// For other statuses of 400 or more, getInputStream throws an IOException.
		byte[] content = IOUtils.toByteArray(httpConn.getInputStream());
		httpConn.disconnect();
		return content;
	}

	/**
	 * Devuelve el tiempo máximo de espera para las peticiones http.
	 * 
	 * @return tiempo en milisegundos de espera máxima.
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Cambiar el tiempo máximo de espera para las peticiones http.
	 * 
	 * @param timeout
	 *            tiempo en milisegundos de espera máxima.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public boolean isPrintRequest() {
		return printRequest;
	}

	public void setPrintRequest(boolean printRequest) {
		this.printRequest = printRequest;
	}

	public boolean isPrintResponse() {
		return printResponse;
	}

	public void setPrintResponse(boolean printResponse) {
		this.printResponse = printResponse;
	}

	/**
	 * @return fecha de expiración del token actual.
	 */
	public Date getExpirationDate() {
		// This is the adjusted local time, earlier than the token's own exp claim.
		return expirationDate;
	}

	/**
	 * Devuelve la URL base del servidor al que se llamará.
	 * 
	 * @return url base.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Cambiar la URL base.
	 * 
	 * @param url
	 *            con la URL base.
	 */
	public void setUrl(String url) {
		// uri is appended by plain concatenation, so relative paths need a base url ending in "/".
		this.url = url;
	}
}
