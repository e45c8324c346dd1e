/*
 * Public-field request with login data, pin, alias, an algorithm name and encrypted bytes.
 */
package anf.centralizados.core.json.request.v2;

/**
 * Request to decrypt data.
 */
public class RequestDecryptDataV2 {

    public String userId;
    public String pass;
    public String pin;
    public String alias;
    public String algorithm;

    /**
     * Holds the array reference passed in, not a copy, so changes to the caller's array show here.
     */
    public byte[] encryptedData;

    public RequestDecryptDataV2() { }

    public RequestDecryptDataV2(
            String userId,
            String pass,
            String pin,
            String alias,
            String algorithm,
            byte[] encryptedData
    ) {

        this.userId = userId;
        this.pass = pass;
        this.pin = pin;
        this.alias = alias;
        this.algorithm = algorithm;
        this.encryptedData = encryptedData;

    }

}
