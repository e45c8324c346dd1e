/*
 * Response carrying pin and puk counters as primitive ints plus a pinEnc string.
 */
package anf.centralizados.core.json.response;

public interface ResponseGetCounterInfo extends Response {

    int getPinCounter();
    void setPinCounter(int pinCounter);

    int getPukCounter();
    void setPukCounter(int pukCounter);

    String getPinEnc();
    void setPinEnc(String pinEnc);
}
