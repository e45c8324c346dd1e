/*
 * Public-field request carrying login data, pin and alias plus the bytes to sign and a signature
 * algorithm name.
 */
package anf.centralizados.core.json.request.v2;

public class RequestSignDataV2 {

    public String userId;
    public String pass;
    public String pin;
    public String alias;

    /**
     * Kept by reference; changing the caller's array after construction changes what this request
     * carries.
     */
    public byte[] data;
    public String signAlgorithm;

    public RequestSignDataV2() { }

    public RequestSignDataV2(
            String userId,
            String pass,
            String pin,
            String alias,
            byte[] data,
            String signAlgorithm
    ) {

        this.userId = userId;
        this.pass = pass;
        this.pin = pin;
        this.alias = alias;

        this.data = data;
        this.signAlgorithm = signAlgorithm;

    }
}
