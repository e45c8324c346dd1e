/*
 * Lazily creates and caches, in static fields, one client config built from the "server.url"
 * property and default OAuth parameters. It also caches one registry download controller built on
 * that config.
 */
package anf.jfxclient.api;

import anf.jfxclient.oauth.OauthParamsGenerator;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.client.ClientConfigFactory;
import com.renmetia.cert.request.download.controller.CertRequestDownloadController;
import com.renmetia.cert.request.download.controller.impl.CertRequestDownloadControllerImpl;

public class Configurator {

	private static ClientConfig clientConfig;
	
	private static CertRequestDownloadController registryController;
	
	public static ClientConfig getClientConfig() {					
		if( clientConfig == null ) {
			clientConfig = ClientConfigFactory.createConfig(
					CompilationDataUtil.getProperty("server.url"), 
					90000,
					OauthParamsGenerator.generateDefaultOauthParams() );
		}
		return clientConfig;
	}
	
	public static CertRequestDownloadController getRegistryController() {		
		if( registryController == null ) {
			// getClientConfig is called here, so the config is created first if it does not exist
			// yet, and the controller shares the cached instance.
			registryController = new CertRequestDownloadControllerImpl(getClientConfig());
		}
		return registryController;
	}
	
}
