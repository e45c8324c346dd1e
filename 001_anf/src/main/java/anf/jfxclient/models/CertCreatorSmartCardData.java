package anf.jfxclient.models;

/**
 * A smart card found on the machine: its serial number and its manager type.
 */
public class CertCreatorSmartCardData {
    private String serialNumber;
    private String type;

    public CertCreatorSmartCardData(String serialNumber, String type) {
        this.serialNumber = serialNumber;
        this.type = type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " - " + serialNumber;
    }
}
