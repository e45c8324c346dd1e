/*
 * Drives certificate requests and activations whose keys live in a PFX file, and hands the
 * protocol work to the library's CertRequestActivation and ActivationService. Three methods build
 * a PFX-backed CertRequestActivation from the client configuration, the CSR file and a supplier of
 * the caller's PIN array. activatePFXCert also downloads the request profile through
 * ActivatorUtils. activatePFXSignCert instead decodes a signed activation file, opens the PFX as a
 * crypto token and runs ActivationService against the server's activate endpoint. Failures reach
 * callers as CertCreatorActivationException.
 */
package anf.jfxclient.api;

import anf.jfxclient.exceptions.CertCreatorActivationException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.activate.CertActivationResult;
import com.renmetia.cert.activate.CertRequestActivation;
import com.renmetia.cert.activate.CertRequestActivationFactory;
import com.renmetia.cert.activate.impl.CertActivationResultImpl;
import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.generator.pkcs10.PKCS10Reader;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.request.upload.client.response.CertUploadResponse;
import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.activation.ActivationResult;
import com.renmetia.cryptotoken.activation.ActivationService;
import com.renmetia.cryptotoken.activation.params.ActivationParams;
import com.renmetia.cryptotoken.activation.params.ActivationParamsFactory;
import com.renmetia.cryptotoken.activation.params.CommonActivationParams;
import com.renmetia.cryptotoken.activation.sig.SigFileDecoder;
import com.renmetia.cryptotoken.activation.sig.SigFileDecodingResult;
import com.renmetia.cryptotoken.sign.validation.SignatureResult;
import com.renmetia.pkcs10.PKCS10Request;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActivatorPFX {

    private static final Logger log = LogManager.getLogger(ActivatorPFX.class);


    private SigFileDecoder sigFileDecoder = new SigFileDecoder();
    private ActivationService activationService = new ActivationService();

    private ActivatorUtils activatorUtils = new ActivatorUtils();

    public CertActivationResult activatePFXCert(String locator, String password, char[] pin, File csr, File pfx) {
        try {
            // The supplier returns the caller's array itself, not a copy.
            CertRequestActivation request = CertRequestActivationFactory.createCertRequestActivationPFX(Configurator.getClientConfig(), csr, pfx, () -> pin);
            return request.activateCertRequest(locator, activatorUtils.getProfileFromJson(locator, password));

        } catch (NullPointerException e) {
            log.error("error activando pfx " + locator, e);
            throw new CertCreatorActivationException();
        }
    }

    public CertActivationResult activatePFXSignCert(String password, File sigFile, char[] pin, File pfx) {

        Log4jFacade.log(ActivatorPFX.class, "Activating " + sigFile, LogType.DEBUG);

        try {
            Log4jFacade.log(ActivatorPFX.class, "Searching params " + sigFile, LogType.DEBUG);

            Log4jFacade.log(ActivatorPFX.class, "Decoding file " + sigFile, LogType.DEBUG);
            // The password decodes the sig file. When decoding fails, activation is skipped and
            // the method falls through to an unsuccessful response at the end.
            SigFileDecodingResult decodeSigFileResult = sigFileDecoder.decodeSigFile(sigFile, password);
            if (decodeSigFileResult.isDecoded()) {
                Log4jFacade.log(ActivatorPKCS11.class, "Decoding and PASS OK", LogType.DEBUG);

                CommonActivationParams params = new CommonActivationParams(sigFile, password, true, true);
                params.setRequestURL(CompilationDataUtil.getProperty("server.url") + "/request/activate");

                // keep a timestamped backup of any existing PFX before a new one is created
                if (pfx.exists()) {
                    // Example: for user.pfx the old file becomes user-backup-<current millis>.pfx
                    // in the same folder. moveFile throws if that target already exists, and the
                    // catch below handles it.
                    FileUtils.moveFile(pfx, new File(pfx.getParentFile(), FilenameUtils.getBaseName(pfx.getName()) + "-backup-" + System.currentTimeMillis() + ".pfx"));
                }

                // Opened after the backup, so this works on a path that no longer holds the old
                // file. The token's slot index 0 supplies the serial number.
                ANFCryptoToken anf = ANFControl.get().getInstancePFX(pfx, pin);
                ActivationParams activationParams = ActivationParamsFactory.activationParams(params, anf, anf.getSerialNumberToken(0));


                // The CSR is stored beside the PFX with the same base name, so user.pfx gets
                // user.csr.
                activationParams.setCsrStore(new File(pfx.getParentFile(), FilenameUtils.getBaseName(pfx.getName()) + ".csr"));

                ActivationResult result = activationService.activate(activationParams);
                // Success needs both a positive activation result and integrity of the first
                // signature result. An empty signature list throws, and the catch turns that into
                // CertCreatorActivationException.
                boolean succes = result.isResult() && ((SignatureResult) result.getVerificationResult().getSignatureResults().get(0)).isIntegrity();

                Log4jFacade.log(ActivatorPFX.class, "succes= " + succes, LogType.DEBUG);


                CertUploadResponse certUploadResponse = new CertUploadResponse();
                certUploadResponse.setSuccess(succes);

                // Only the upload response carries information; the other two constructor
                // arguments are null.
                return new CertActivationResultImpl(null, null, certUploadResponse);
            }
        } catch (Throwable e) {
            Log4jFacade.logException(ActivatorPFX.class, "Error activating " + sigFile + ":\n " + e.getMessage(), e);
            throw new CertCreatorActivationException(e.getMessage());
        }

        CertUploadResponse certUploadResponse = new CertUploadResponse();
        certUploadResponse.setSuccess(false);

        return new CertActivationResultImpl(null, null, certUploadResponse);
    }


    /**
     * Reads the existing CSR file as PKCS#10 and uploads it under the profile's type name and
     * contact. An unreadable file surfaces as CertCreatorActivationException.
     */
    public CertUploadResponse uploadCSRCert(CertProfile certProfile, char[] pin, File csr, File pfx) {
        try {
            CertRequestActivation request = CertRequestActivationFactory.createCertRequestActivationPFX(Configurator.getClientConfig(), csr, pfx, () -> pin);
            PKCS10Request pkcs10 = PKCS10Reader.readPKCS10(csr);
            return request.uploadCSRRequest(certProfile.getTypeName(), pkcs10, certProfile.getContact());
        } catch (NullPointerException | IOException e) {
            log.error("error subiendo csr " + csr, e);
            throw new CertCreatorActivationException();
        }
    }

    public CertGenerationResult createCSRCert(CertProfile certProfile, char[] pin, File csr, File pfx) {
        try {
            CertRequestActivation request = CertRequestActivationFactory.createCertRequestActivationPFX(Configurator.getClientConfig(), csr, pfx, () -> pin);
            // Generates the request for the profile, then reads the CSR back from disk. The parsed
            // value is discarded, so this read only makes an unparsable file fail with
            // IOException.
            CertGenerationResult result = request.generateCertRequest(certProfile);
            PKCS10Reader.readPKCS10(csr);
            return result;
        } catch (NullPointerException | IOException e) {
            log.error("error creando csr " + csr, e);
            throw new CertCreatorActivationException();
        }
    }
}
