/*
 * Runs certificate activation for keys held on PKCS#11 smart cards, in two ways.
 * activatePKCS11Cert builds a card-backed CertRequestActivation for a given manager type and
 * serial and activates it with the profile downloaded through ActivatorUtils. It does this inside
 * a keyboard session that is cleared after success and after an Exception. activatePKCS11SignCert
 * finds the card by serial among all detected tokens, decodes the signed activation file and runs
 * ActivationService against the server's activate endpoint. Errors reach callers as
 * CertCreatorActivationException.
 */
package anf.jfxclient.api;

import anf.jfxclient.exceptions.CertCreatorActivationException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;
import anf.jfxclient.models.CertCreatorSmartCardData;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.activate.CertActivationResult;
import com.renmetia.cert.activate.CertRequestActivation;
import com.renmetia.cert.activate.CertRequestActivationFactory;
import com.renmetia.cert.activate.impl.CertActivationResultImpl;
import com.renmetia.cert.request.upload.client.response.CertUploadResponse;
import com.renmetia.cryptotoken.activation.ActivationResult;
import com.renmetia.cryptotoken.activation.ActivationService;
import com.renmetia.cryptotoken.activation.params.ActivationParams;
import com.renmetia.cryptotoken.activation.params.ActivationParamsFactory;
import com.renmetia.cryptotoken.activation.params.CommonActivationParams;
import com.renmetia.cryptotoken.activation.sig.SigFileDecoder;
import com.renmetia.cryptotoken.activation.sig.SigFileDecodingResult;
import com.renmetia.cryptotoken.sign.validation.SignatureResult;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActivatorPKCS11 {

	private static final Logger log = LogManager.getLogger(ActivatorPKCS11.class);

	private SigFileDecoder sigFileDecoder = new SigFileDecoder();
	private ActivationService activationService = new ActivationService();
	private ActivatorUtils activatorUtils = new ActivatorUtils();

	public CertActivationResult activatePKCS11Cert(String locator, String password, File csr, ManagerType managerType,
			String serialNumber) {
		Log4jFacade.log(ActivatorPKCS11.class,
				"\nINICIANDO ACTIVACION  POR TARJETA CON LIBRERIA\nLocator = " + locator + "\nPassword = " + locator
						+ "\nrequestJson = " + locator + "\ncsr = " + locator + "\nManagerType = " + locator
						+ "\nRequest = " + locator + "\nSerial Number = " + locator + "\n",
				LogType.DEBUG);
		Log4jFacade.log(ActivatorPFX.class, "Open nuew keyBoard Session", LogType.DEBUG);

		// The returned id is what removeAllInSession needs below. There is no finally block, so
		// both paths repeat the removal.
		int ses = KeyBoardHandler.newKeyBoardSession();

		try {
			Log4jFacade.log(ActivatorPFX.class, "Creating request activation", LogType.DEBUG);

			CertRequestActivation request = CertRequestActivationFactory
					.createCertRequestActivationPKCS11(Configurator.getClientConfig(), csr, managerType, serialNumber);

			Log4jFacade.log(ActivatorPFX.class, "Activating with ANFCT in course", LogType.DEBUG);

			// The profile is downloaded from the registry with the same locator and password
			// before the card activation runs.
			CertActivationResult certActivationResult = request.activateCertRequest(locator,
					activatorUtils.getProfileFromJson(locator, password));
			Log4jFacade.log(ActivatorPFX.class,
					"Activating with ANFCT end " + certActivationResult.getUploadResponse().isSuccess(),
					LogType.DEBUG);

			KeyBoardHandler.removeAllInSession(ses);
			return certActivationResult;
		} catch (Exception e) {

			KeyBoardHandler.removeAllInSession(ses);
			log.error("Exception occurred activating " + locator, e);
			throw new CertCreatorActivationException(e);
		}
	}

	public CertActivationResult activatePKCS11SignCert(String password, File sigFile, ManagerType managerType,
			String serial) {

		Log4jFacade.log(ActivatorPFX.class, "Activating " + sigFile, LogType.DEBUG);
		try {
			Log4jFacade.log(ActivatorPFX.class, "Searching params " + sigFile, LogType.DEBUG);
			CommonActivationParams params = new CommonActivationParams(sigFile, password, true, true);
			params.setRequestURL(CompilationDataUtil.getProperty("server.url") + "/request/activate");

			// The list spans all four supported manager types in ActivatorUtils' fixed order,
			// whatever managerType is.
			final List<CertCreatorSmartCardData> smartcards = activatorUtils.getSmartCardTypes();
			int cardSelected = -1;

			// Stops at the first card whose serial equals serial. The index is a position in that
			// combined list, so with two BIT4ID tokens ahead of it an ST card gets index 2.
			for (int i = 0; i < smartcards.size() && cardSelected == -1; i++) {
				if (smartcards.get(i).getSerialNumber().equals(serial)) {
					cardSelected = i;
				}
			}
			// A missing card is only logged, and -1 is still passed to the factory below.
			if (cardSelected == -1) {
				Log4jFacade.log(ActivatorPFX.class, "Card not found " + sigFile, LogType.DEBUG);

			}
			Log4jFacade.log(ActivatorPFX.class, "Searching params " + sigFile, LogType.DEBUG);
			// Unlike the PFX path, parameters are built before the sig file is decoded, so the
			// card lookup happens even when decoding then fails.
			ActivationParams activationParams = ActivationParamsFactory.activationParams(params, managerType,
					cardSelected);

			Log4jFacade.log(ActivatorPFX.class, "Decoding file " + sigFile, LogType.DEBUG);
			SigFileDecodingResult decodeSigFileResult = sigFileDecoder.decodeSigFile(sigFile, password);
			if (decodeSigFileResult.isDecoded()) {
				Log4jFacade.log(ActivatorPKCS11.class, "Decoding and PASS OK", LogType.DEBUG);

				ActivationResult ok = activationService.activate(activationParams);
				// Success requires a positive activation result and integrity of the first
				// signature result.
				boolean succes = ok.isResult()
						&& ((SignatureResult) ok.getVerificationResult().getSignatureResults().get(0)).isIntegrity();

				Log4jFacade.log(ActivatorPFX.class, "succes= " + succes, LogType.DEBUG);

				CertUploadResponse certUploadResponse = new CertUploadResponse();
				certUploadResponse.setSuccess(succes);

				return new CertActivationResultImpl(null, null, certUploadResponse);
			}
		} catch (IOException e) {
			Log4jFacade.logException(ActivatorPFX.class, "Error activating " + sigFile + ":\n " + e.getMessage(), e);
			throw new CertCreatorActivationException(e);
		} catch (Throwable e) {
			Log4jFacade.logException(ActivatorPFX.class, "Error activating " + sigFile + ":\n " + e.getMessage(), e);
			throw new CertCreatorActivationException(e.getMessage());
		}

		// Reached only when the sig file did not decode; the response reports failure and no
		// exception is thrown.
		CertUploadResponse certUploadResponse = new CertUploadResponse();
		certUploadResponse.setSuccess(false);

		return new CertActivationResultImpl(null, null, certUploadResponse);
	}

}
