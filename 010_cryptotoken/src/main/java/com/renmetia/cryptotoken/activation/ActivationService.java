/*
 * Runs certificate activation for a token, a PFX file or a given XML, turning common parameters
 * into token-bound ActivationParams and CSR build parameters before one private activate method
 * does the work. That method checks the token against the requested profile, QSCD policy and
 * certificate capacity, then passes the alias and CSR parameters to CSRElementsBuilder, whose
 * ActivationRequestResult fills the returned ActivationResult. In one-password mode it sets a
 * shared random keyboard id and a non-erasing PIN config for the run and restores both afterwards.
 */
package com.renmetia.cryptotoken.activation;

import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.activation.client.ActivationRequestResult;
import com.renmetia.cryptotoken.activation.csr.CSRElementsBuilder;
import com.renmetia.cryptotoken.activation.csr.params.CSRBuildParams;
import com.renmetia.cryptotoken.activation.csr.params.CSRParamsBuilder;
import com.renmetia.cryptotoken.activation.exception.NonQSCDTokenError;
import com.renmetia.cryptotoken.activation.exception.SigDecodingError;
import com.renmetia.cryptotoken.activation.exception.TokenCountLimitError;
import com.renmetia.cryptotoken.activation.exception.TokenProfileError;
import com.renmetia.cryptotoken.activation.params.ActivationParams;
import com.renmetia.cryptotoken.activation.params.ActivationParamsFactory;
import com.renmetia.cryptotoken.activation.params.CommonActivationParams;
import com.renmetia.cryptotoken.activation.result.ActivationResultImpl;
import com.renmetia.cryptotoken.activation.sig.SigFileDecoder;
import com.renmetia.cryptotoken.activation.sig.SigFileDecodingResult;
import com.renmetia.cryptotoken.activation.xml.XmlParser;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.tkmanager.TKManager;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.ui.keyboard.handler.auth.PINConfig;

import java.io.File;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActivationService {
    private static final Logger log = LogManager.getLogger(ActivationService.class);

    private CSRElementsBuilder csrElementsBuilder = new CSRElementsBuilder();
    private SigFileDecoder sigFileDecoder = new SigFileDecoder();
    private CSRParamsBuilder csrParamsBuilder = new CSRParamsBuilder();
    private XmlParser xmlParser = new XmlParser();

    public ActivationResult activateOnToken(CommonActivationParams params, ANFCryptoToken token, String serial) {
        ActivationParams activationParams = ActivationParamsFactory.activationParams(params, token, serial);

        return activate(activationParams);
    }

    /**
     * Decodes a password-protected sig file and attaches the parsed XML info to the same result; a
     * failed decode raises SigDecodingError instead of returning an undecoded result.
     */
    public SigFileDecodingResult decodeSigFile(File sigFile, String sigPassword) {
        SigFileDecodingResult decodeSigFileResult = sigFileDecoder.decodeSigFile(sigFile, sigPassword, false);

        if(!decodeSigFileResult.isDecoded()) {
            throw new SigDecodingError();
        }
        String xml = decodeSigFileResult.getXml();

        decodeSigFileResult.setXmlInfo(xmlParser.parseXml(xml));
        return decodeSigFileResult;
    }

    public ActivationResult activateOnPfx(CommonActivationParams params, File pfx, char[] pass) {
        // Opens the PFX as a token and activates against the serial number at index 0.
        ANFCryptoToken anf = ANFControl.get().getInstancePFX(pfx, pass);

        return activateOnToken(params, anf, anf.getSerialNumberToken(0));
    }
    
    public ActivationResult activateFromXmlNoSend(ActivationParams params, String xml) {
        // This changes the caller's params object, so its connect flag stays false after the call;
        // no signed XML file is passed on.
        params.commonParams().setConnect(false);
        
        return activateFromXml(params, xml, null);
    }
    
    public ActivationResult activateFromXml(ActivationParams params, String xml, File signedXml) {
        ActivationResult result = new ActivationResultImpl();
        // Here the CSR parameters come from the supplied XML and signed file rather than from the
        // result, as they do in activate(ActivationParams).
        CSRBuildParams csrParams = csrParamsBuilder.buildCsrParams(params, xml, signedXml);
        
        activate(params, csrParams, result);
        
        return result;
    }

    public ActivationResult activate(ActivationParams params) {
        ActivationResult result = new ActivationResultImpl(params);
        CSRBuildParams csrParams = csrParamsBuilder.buildCsrParams(params, result);
        
        activate(params, csrParams, result);

        return result;
    }

    private void activate(ActivationParams params,
                          CSRBuildParams csrParams,
                          ActivationResult result) {
        // The session id and current PIN config are captured first so the finally block can
        // restore them.
        int keyBoardSession = KeyBoardHandler.newKeyBoardSession();
        PINConfig pinConfig = KeyBoardHandler.getPinConfig();
        TKManager token = params.token();

        try {
            ProfilePolicy profile = csrParams.getPoliciesParams().getProfile();
            if(!token.accept(profile)) {
                throw new TokenProfileError(profile.name());
            }
            // A QSCD policy needs an HSM token unless the params force QSCD; for example a QSCD
            // profile on a non-HSM token with isForcedQSCD false throws NonQSCDTokenError.
            if(csrParams.getPoliciesParams().isQscd()
               && !token.isHSM() && !params.isForcedQSCD()) {
                throw new NonQSCDTokenError();
            }
            // Requires capacity for one more certificate on the token.
            if(!token.canGenerateCertificateCount(1)) {
                throw new TokenCountLimitError();
            }
            
            // In one-password mode PIN input is set not to be erased, and a fresh random id is
            // stored on the token as the common keyboard id for this activation.
            if(params.isOnePassword()) {
                KeyBoardHandler.setPINConfig(PINConfig.DONT_ERASE);
                String commonId = UUID.randomUUID().toString();
                token.setCommonKeyBoardId(commonId);
                log.info("id de teclado en activacion: {}", commonId);
            }
            
            ActivationRequestResult sendResult = activateProfile(params.getAlias(), csrParams);
            result.setCertReqInfo(sendResult.getCertRequestInfoResult());
            result.setResult(sendResult.isSuccess());
        } finally {
            // Because the checks run inside try, a failing check also reaches this restore; the
            // saved PIN config is reapplied, the common keyboard id cleared and the session's
            // keyboard entries removed.
            if(params.isOnePassword()) {
                KeyBoardHandler.setPINConfig(pinConfig);
                token.setCommonKeyBoardId(null);
                token.setCommonKeyBoardId(null);
                KeyBoardHandler.removeAllInSession(keyBoardSession);
            }
        }
    }
    
    /**
     * Builds and sends the CSR directly, skipping the profile, QSCD and capacity checks made in
     * activate.
     */
    public ActivationRequestResult activateProfile(String alias, CSRBuildParams csrBuildParams) {
        return csrElementsBuilder.build(alias, csrBuildParams);
    }
}
