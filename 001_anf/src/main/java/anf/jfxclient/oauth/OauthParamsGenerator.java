/*
 * Builds OAuth client parameters, either from explicit values or from one of two fixed sets of
 * property keys read through CompilationDataUtil: the plain "server.*" set and the "sig.*" set.
 * Both default methods delegate to generateOauthParams, which picks the constructor by whether a
 * scope was supplied.
 */
package anf.jfxclient.oauth;

import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.oauth.client.params.OauthParams;
import com.renmetia.oauth.client.params.impl.OauthParamsImpl;

public class OauthParamsGenerator {

	OauthParams oauthParams;
	
	public static OauthParams generateOauthParams(String oAuthServer, String clientId, String clientSecret, String scope) {
		// A null scope selects the three-argument constructor. Any non-null value, including an
		// empty string, goes to the four-argument one.
		if(scope == null) {
			System.out.println("SCOPE NULL");
			return new OauthParamsImpl(oAuthServer, clientId, clientSecret);
		} else {
			return new OauthParamsImpl(oAuthServer, clientId, clientSecret, scope);
		}
	}
	
	public static OauthParams generateDefaultOauthParams() {
		return generateOauthParams(CompilationDataUtil.getProperty("oauth.server.url"), CompilationDataUtil.getProperty("server.client.id"),
				CompilationDataUtil.getProperty("server.client.secret"), CompilationDataUtil.getProperty("server.scope"));
	}
	
	public static OauthParams generateSigOauthParams() {
		return generateOauthParams(CompilationDataUtil.getProperty("sig.oauth.server.url"), CompilationDataUtil.getProperty("sig.server.client.id"),
				CompilationDataUtil.getProperty("sig.server.client.secret"), CompilationDataUtil.getProperty("sig.server.scope"));
	}
}
