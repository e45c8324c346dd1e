/*
 * Keeps the in-memory list of certificate requests, which is loaded once from the store object
 * when constructed. After every add, remove, state change or replacement, saveChange writes the
 * whole list back. Replacing and looking up match requests by locator, ignoring case, while
 * adding, removing and membership checks go by the object itself. The active request is held only
 * in memory and is never saved.
 */
package anf.jfxclient.models;

import java.util.List;

public class AvailableCertificatesData {

    private anf.jfxclient.dao.FileStoreService dao;
    private List<CertRequestData> availableCertificatesList;

    private CertRequestData activeCertRequest;

    public AvailableCertificatesData() {
        dao = new anf.jfxclient.dao.FileStoreService();
        availableCertificatesList = dao.loadAll();
    }

    public List<CertRequestData> getAvailableCertificatesList() {
        return availableCertificatesList;
    }

    public void addCertificate(CertRequestData certRequest) {
        availableCertificatesList.add(certRequest);
        saveChange();
    }

    public void removeCertificate(CertRequestData certRequest) {
        availableCertificatesList.remove(certRequest);
        saveChange();
    }

    public void updateState(CertRequestData certRequest, CertState state) {
        certRequest.setCertState(state);

        // contains compares identity because CertRequestData does not override equals, so a
        // different object with the same locator goes through updateCertificate and replaces the
        // stored one.
        if (!availableCertificatesList.contains(certRequest)) {
            updateCertificate(certRequest);
        }
        saveChange();

    }

    public void updateCertificate(CertRequestData certRequest) {
        CertRequestData oldCertRequest;
        oldCertRequest = availableCertificatesList.stream()
                .filter(x -> x.getCertAuthData().getLocator().equalsIgnoreCase(certRequest.getCertAuthData().getLocator()))
                .findFirst()
                .orElse(null);


        if (oldCertRequest != null) {
            // Replacing at the same index keeps the entry's position in the list.
            int index = availableCertificatesList.indexOf(oldCertRequest);
            availableCertificatesList.remove(index);
            availableCertificatesList.add(index, certRequest);
        } else {
            availableCertificatesList.add(certRequest);
        }

        saveChange();
    }

    public CertRequestData getActiveCertRequest() {
        return activeCertRequest;
    }

    public void setActiveCertRequest(CertRequestData activeCertRequest) {
        this.activeCertRequest = activeCertRequest;
    }

    /**
     * Throws NoSuchElementException when no stored request has this locator.
     */
    public CertRequestData getCertRequestDataByLocator(String locator) {
        return availableCertificatesList.stream()
                .filter(c -> c.getCertAuthData().getLocator().equalsIgnoreCase(locator))
                .findFirst()
                .get();
    }


    public void saveChange() {
        dao.save(availableCertificatesList);
    }


}
