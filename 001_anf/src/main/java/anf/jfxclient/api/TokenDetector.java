/*
 * Registers a device-change listener with the shared ANFControl instance and then starts that
 * instance's detector threads. USB and centralized-certificate events only print a message. A
 * smart-card change prints the reported card count and then lists every token with its serial
 * number and aliases.
 */
package anf.jfxclient.api;

import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.api.token.SmartCardInfo;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.token.detect.TokenDetectorClient;

import java.io.File;
import java.util.Enumeration;
import java.util.List;

public class TokenDetector
{
	
	public static void initTokenDetector() {
		ANFControl.get().addUpdateClient(new TokenDetectorClient() {
			@Override
			public Object onUsbDetect(List<File> cards) {
				System.out.println("usb detectado");
				return null;
			}
			
			@Override
			public Object onCentralCertDetect(String user) {
				System.out.println("cambio en centralizados");
				return null;
			}
			
			@Override
			public Object onCardDetect(List<SmartCardInfo> cards) {
				System.out.println("cambio detectado en tarjetas conectadas:" + cards.size());
				listCards();
				return null;
			}
		});
		
		// The listener is added before the detector threads are started.
		ANFControl.get().startTokenDetectorThreads(false, true, true, true);
	}
	

	private static void listCards() {
		// The token manager is queried again rather than reading the card list passed to
		// onCardDetect. For each index from 0 to the count minus one, the serial number is fetched
		// first, and that serial is then used to look up the token's aliases.
		ANFCryptoToken token = ANFControl.get().getInstance(ManagerType.P11_BIT4ID);
        int tokenCount = token.getTokenCount();
        System.out.println("hay " + tokenCount + " tarjetas conectadas");
        for (int i = 0; i < tokenCount; i++) {
        	String serial = token.getSerialNumberToken(i);
        	System.out.println("token " + i + " SN:" + serial);
        	Enumeration<String> aliases = token.getAlias(serial);
        	while (aliases.hasMoreElements()) {
        		String alias = aliases.nextElement();
				System.out.println("alias:" + alias);
			}
        }
       
	}

}
