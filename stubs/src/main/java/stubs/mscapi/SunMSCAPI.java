// Stand-in for the JDK's Windows-only provider "SunMSCAPI" (Windows certificate stores).
// Serves the key stores "Windows-ROOT" and "Windows-MY" from a folder; registered in runs through
// the -Djava.security.properties= file stubs/mscapi.security.
package stubs.mscapi;

import java.security.Provider;

public class SunMSCAPI extends Provider {

	private static final long serialVersionUID = 1L;

	public SunMSCAPI() {
		super("SunMSCAPI", "17", "Stand-in for the Windows certificate stores, served from a folder");
		put("KeyStore.Windows-ROOT", FolderKeyStore.Root.class.getName());
		put("KeyStore.Windows-MY", FolderKeyStore.My.class.getName());
	}
}
