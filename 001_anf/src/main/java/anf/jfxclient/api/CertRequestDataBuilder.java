/*
 * Builds a CertRequestData for a login by first asking the shared registry controller from
 * Configurator for the request, then falling back to a signature-file download service when that
 * yields null or fails with a tolerated error. The fallback stores the downloaded sig file in a
 * folder named after the locator inside the user's app data repository. It checks that the file
 * decodes with the same password before returning the request that came with it. If neither source
 * gives a request, a CertCreatorDownloadJsonException is thrown for the user.
 */
package anf.jfxclient.api;

import anf.jfxclient.exceptions.CertCreatorConnectionException;
import anf.jfxclient.exceptions.CertCreatorDownloadJsonException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.request.model.CertRequest;
import com.renmetia.cryptotoken.activation.sig.SigFileDecoder;
import com.renmetia.cryptotoken.activation.sig.SigFileDecodingResult;
import com.renmetia.ws.ar.client.SigDownloadClient;
import com.renmetia.ws.ar.json.DataCertRequest;
import com.renmetia.ws.ar.json.SigDownloadResponse;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertRequestDataBuilder {

	private static final Logger log = LogManager.getLogger(CertRequestDataBuilder.class);

	private SigFileDecoder sigFileDecoder = new SigFileDecoder();

	public CertRequestData buildRequest(CertAuthData userLogin) {

		// The SMS code comes first and the email code second, so codes "1234" and "5678" give
		// "12345678". The same string is used for both downloads and for decoding the sig file.
		String password = userLogin.getSmsCode() + userLogin.getEmailCode();

		try {

			CertRequest certRequest = Configurator.getRegistryController().downloadCertRequest(userLogin.getLocator(), password);

			if (certRequest != null) {
				return new CertRequestData(userLogin, certRequest);
			}
		}

		catch (Exception e) {

			// Only an "ERR_DOWNLOAD_REQUEST" failure can stop the method here. It is rethrown
			// unless its cause message contains "ERR_REGISTRY_NOT_FOUND" or the cause has no
			// message. Every other failure falls through to the second source.
			if (e.getMessage() != null && e.getMessage().equals("ERR_DOWNLOAD_REQUEST")) {

				if (e.getCause() == null
						|| (e.getCause().getMessage() != null && !e.getCause().getMessage().contains("ERR_REGISTRY_NOT_FOUND"))) {

					if (e.getCause() != null && e.getCause().getMessage() != null) {
						// The "java.lang.Exception:" prefix is removed so the caller sees only the
						// inner message text.
						throw new RuntimeException(e.getCause().getMessage().replace("java.lang.Exception:", ""));
					}

					else {
						// Reached only when there is no cause at all.
						throw e;
					}
				}
			}

			log.warn("no se pudo descargar el request desde anfgestion, probando ahora desde el wsar", e);
		}

		// probar a descargar la request desde AR
		DataCertRequest wsarRequest = getRequestWSAR(userLogin.getLocator(), password);

		if (wsarRequest != null) {
			return new CertRequestData(userLogin, wsarRequest);
		}

		// se lanza la excepción que se mostrará al usuario
		throw new CertCreatorDownloadJsonException();
	}

	private DataCertRequest getRequestWSAR(String locator, String password) {
		SigDownloadClient client;

		try {

			client = new SigDownloadClient(CompilationDataUtil.getProperty("sig.server.url"), 30000);

			SigDownloadResponse resp = client.downloadSig(locator);

			if (!resp.isSuccess()) {
				Log4jFacade.log(CertRequestDataBuilder.class, "Exception occurred " + resp.getError(), LogType.ERROR);

				// The message stays empty unless the error code is a key of the exceptions bundle,
				// so only known codes are passed on.
				String message = "";

				if (resp.getError() != null && ResourceBundleManager.getExceptionsBundle().containsKey(resp.getError())) {
					message = resp.getError();
				}

				throw new CertCreatorConnectionException(message);
			}

			String sigBase64 = resp.getSig();
			Log4jFacade.log(CertRequestDataBuilder.class, "CertRequest Sig Base64 of " + locator + " :" + sigBase64, LogType.INFO);

			try {

				File repository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
				File localFile = new File(repository, locator);
				File sigFile = new File(localFile, locator + ".sig");

				// Both paths are compared in canonical form, so a locator such as "../x" that
				// leads out of the repository is rejected before anything is written.
				if (!isInsideDirectory(repository, localFile) || !isInsideDirectory(repository, sigFile)) {
					throw new CertCreatorDownloadJsonException();
				}

				localFile.mkdirs();

				// The service sends the sig as Base64, and the decoded bytes are what goes on
				// disk.
				FileUtils.writeByteArrayToFile(sigFile, Base64.getDecoder().decode(sigBase64));

				// should be already decoded, just to double check
				SigFileDecodingResult decodeSigFileResult = sigFileDecoder.decodeSigFile(sigFile, password);

				// double check the sig is well formed
				if (!decodeSigFileResult.isDecoded()) {
					// A file that does not decode with the login password is reported as a wrong
					// password.
					throw new CertCreatorDownloadJsonException("ERR_WRONG_FILE_PASSWORD");
				}

				return resp.getCertRequest();

			} catch (Throwable e) {
				// Any failure while saving or decoding, including the rejection above, leaves as
				// this exception type with the original message.
				throw new CertCreatorDownloadJsonException(e.getMessage());
			}

		} catch (CertCreatorDownloadJsonException e1) {
			// This exception is rethrown here so it reaches the caller instead of being logged and
			// turned into null.
			throw e1;
		} catch (Exception e1) {
			log.error("error descargando del wsar", e1);
		}

		// A null return makes buildRequest throw its generic exception.
		return null;
	}

	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// A separator is appended to the base path first, so "/repo2/a" is not taken as inside
		// "/repo", and the base path itself is not counted as inside.
		return filePath.startsWith(prefix);
	}
}
