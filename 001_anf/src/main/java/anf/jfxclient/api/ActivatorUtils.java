/*
 * Helpers shared by the PFX and PKCS#11 activators: fetching a certificate request profile from
 * the registry and listing the detected smart card tokens.
 */
package anf.jfxclient.api;

import anf.jfxclient.models.CertCreatorSmartCardData;

import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.request.model.CertRequest;
import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.tkmanager.ManagerType;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActivatorUtils {

	private final Logger log = LogManager.getLogger(ActivatorUtils.class);

	public CertProfile getProfileFromJson(String localizator, String password) {
		// Downloads the stored request for this locator and password and returns only its profile.
		CertRequest certRequest = Configurator.getRegistryController().downloadCertRequest(localizator, password);
		return certRequest.getCertProfile();
	}

	public List<CertCreatorSmartCardData> getSmartCardTypes() {
		List<CertCreatorSmartCardData> cardTypes = new LinkedList<>();
		// Fixed order BIT4ID, ST, SAFENET, IDEMIA, which callers that work with list indexes
		// depend on. The list is empty when no token is found.
		getSerialNumberTokenList(cardTypes, ManagerType.P11_BIT4ID);
		getSerialNumberTokenList(cardTypes, ManagerType.P11_ST);
		getSerialNumberTokenList(cardTypes, ManagerType.P11_SAFENET);
		getSerialNumberTokenList(cardTypes, ManagerType.P11_IDEMIA);
		return cardTypes;
	}

	private void getSerialNumberTokenList(List<CertCreatorSmartCardData> cardTypes, ManagerType managerType) {
		ANFCryptoToken anf = ANFControl.get().getInstance(managerType);
		int tokenCount = anf.getTokenCount();
		for (int i = 0; i < tokenCount; i++) {
			// One entry per token slot, pairing its serial number with the manager type's string
			// form. The serial is read a second time for the console line.
			cardTypes.add(new CertCreatorSmartCardData(anf.getSerialNumberToken(i), managerType.toString()));
			System.out.println(anf.getSerialNumberToken(i) + " " + managerType);
		}
	}

}
