package anf.jfxclient.resourceBundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class UEMemberStatesLoaderTest {

	@Test
	void countryProvinceAndLocalityListsChainThroughTheDisplayedNames() {
		List<String> countries = UEMemberStatesLoader.getStatesList();
		String select = ResourceBundleManager.getApplicationBundle().getString("select");
		// Index 0 is the placeholder taken from the application bundle, not a country; the
		// province list below starts the same way.
		assertEquals(select, countries.get(0));
		// names are stored as the loader expects them and come out as proper UTF-8 text
		assertTrue(countries.contains("Espa\u00f1a"), countries.toString());
		assertEquals("ES", UEMemberStatesLoader.getCountryKey("Espa\u00f1a"));
		assertEquals("Espa\u00f1a", UEMemberStatesLoader.getCountryName("ES"));

		List<String> provinces = UEMemberStatesLoader.getProvincesList("Espa\u00f1a");
		assertEquals(select, provinces.get(0));
		assertTrue(provinces.contains("Madrid"), provinces.toString());

		// Chains all three levels for one country and then for a second country, with a non-ASCII
		// name expected in each city list.
		assertTrue(UEMemberStatesLoader.getCityList("Espa\u00f1a", "Madrid").contains("Alcal\u00e1 de Henares"));
		assertTrue(UEMemberStatesLoader.getCityList("Deutschland", "Bayern").contains("M\u00fcnchen"));
	}
}
