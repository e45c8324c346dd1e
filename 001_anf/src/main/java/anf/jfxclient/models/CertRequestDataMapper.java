/*
 * Supplies the option lists for the certificate request form. Countries, provinces and cities come
 * from UEMemberStatesLoader, and the business categories are built from resource bundle texts.
 */
package anf.jfxclient.models;

import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.resourceBundle.UEMemberStatesLoader;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Mapper for the structures needed in the certificate request form
 */
public class CertRequestDataMapper {

    /**
     * An unknown key returns an empty list, and a null key throws NullPointerException from the
     * string switch. State and city start with only the localized select entry; their real values
     * come from getProvinces and getCityList, which take the chosen country and province.
     */
    public static List<String> mapList(String item) {

        List<String> values = new LinkedList<>();

        switch (item) {
            case "country":
                values = getCountriesList();
                break;
            case "state":
                values.add(ResourceBundleManager.getApplicationBundle().getString("select"));
                break;
            case "city":
                values.add(ResourceBundleManager.getApplicationBundle().getString("select"));
                break;
            case "businessCategory":
                values = getBusinessCategoryList();
                break;
        }

        return values;
    }

    private static List<String> getCountriesList() {
        return UEMemberStatesLoader.getStatesList();
    }

    public static List<String> getProvinces(String country) {
        return UEMemberStatesLoader.getProvincesList(country);
    }

    public static List<String> getCityList(String country, String province) {
        return UEMemberStatesLoader.getCityList(country, province);
    }

    private static List<String> getBusinessCategoryList() {
        String[] businessCategory = {ResourceBundleManager.getApplicationBundle().getString("select"),
                ResourceBundleManager.getRequestBundle().getString("PrivateOrganization"),
                ResourceBundleManager.getRequestBundle().getString("GovernmentEntity")};

        // Returns a fixed-size list whose first entry is the select placeholder; adding to it or
        // removing from it throws UnsupportedOperationException.
        return Arrays.asList(businessCategory);
    }
}
