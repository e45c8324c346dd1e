/*
 * Request carrying encryptedData together with the alias, pin, algorithm and EncodeType that go
 * with it, plus userId and pass.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.EncodeType;

public class RequestDecryptData extends SimpleRequest {

    public String encryptedData;
    public String pin;
    public String alias;
    public String algorithm;
    public EncodeType encodeType;

    public RequestDecryptData() {
    }

    /**
     * Delegates to the full constructor with encryptedData and encodeType set to null, so those
     * fields must be assigned afterwards if needed.
     */
    public RequestDecryptData(String userId, String pass, String pin, String alias, String algorithm) {
        this(userId, pass, null, pin, alias, algorithm, null);
    }

    public RequestDecryptData(String userId, String pass, String encryptedData, String pin, String alias,
            String algorithm, EncodeType encodeType) {
        this.userId = userId;
        this.pass = pass;
        this.encryptedData = encryptedData;
        this.pin = pin;
        this.alias = alias;
        this.algorithm = algorithm;
        this.encodeType = encodeType;
    }

}
