/*
 * Downloads a signature for a localizator. downloadSig wraps the string in a LocalizatorRequest,
 * sends it through handleJsonRequest with no path, and returns the SigDownloadResponse from the
 * AtomicReference. Unlike ARServiceClient, it is built without OauthParams.
 */
package com.renmetia.ws.ar.client;

import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.ws.ar.json.LocalizatorRequest;
import com.renmetia.ws.ar.json.SigDownloadResponse;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Descarga firma
 *
 */
public class SigDownloadClient extends AbstractClient{

	public SigDownloadClient(String url, int timeout) {
		super(url, timeout);
	}

	public SigDownloadResponse downloadSig(String localizator) throws InstantiationException, IllegalAccessException, InterruptedException, IOException {
		AtomicReference<SigDownloadResponse> res = handleJsonRequest(new LocalizatorRequest(localizator), SigDownloadResponse.class);
		return res.get();
	}

}
