/*
 * Request payload for activating a seal: the inherited userId and pass plus localizator, smsPass,
 * mailPass and pin, all copied as given by the full constructor or left null by the empty one.
 */
package anf.centralizados.core.gson.ActivarSello;

import anf.centralizados.core.json.request.SimpleRequest;

public class RequestActivarSello  extends SimpleRequest {

    public String localizator;
    public String smsPass;
    public String mailPass;
    public String pin;

    public RequestActivarSello() {
    }

    public RequestActivarSello(String userId, String pass,  String localizator, String smsPass, String mailPass, String pin) {
        this.userId = userId;
        this.pass = pass;
        this.localizator = localizator;
        this.smsPass = smsPass;
        this.mailPass = mailPass;
        this.pin = pin;
    }

}
