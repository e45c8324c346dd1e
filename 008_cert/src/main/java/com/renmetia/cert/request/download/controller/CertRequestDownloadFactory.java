/*
 * Factory that hides the concrete download controller, so callers get only the interface, backed
 * by the given client configuration.
 */
package com.renmetia.cert.request.download.controller;

import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.request.download.controller.impl.CertRequestDownloadControllerImpl;

public class CertRequestDownloadFactory {

	public static CertRequestDownloadController createController(ClientConfig clientConfig) {
		CertRequestDownloadController controller = new CertRequestDownloadControllerImpl(clientConfig);
		return controller;
	}
}
