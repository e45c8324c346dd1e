/*
 * Public-field request carrying login data, pin, puk and a raw byte array; both constructors only
 * set fields.
 */
package anf.centralizados.core.json.request.v2;

public class RequestLoadPfxV2 {

    public String userId;
    public String pass;
    public String pin;
    public String puk;
    /**
     * The caller's array itself is kept, not a copy.
     */
    public byte[] data;

    public RequestLoadPfxV2() { }

    public RequestLoadPfxV2(
            String userId,
            String pass,
            String pin,
            String puk,
            byte[] data
    ) {

        this.userId = userId;
        this.pass = pass;
        this.pin = pin;
        this.puk = puk;
        this.data = data;
    }
}
