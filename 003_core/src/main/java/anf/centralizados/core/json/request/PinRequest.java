/*
 * Adds a pin string to the common request; RequestSignData and RequestTLSAuth inherit it from
 * here.
 */
package anf.centralizados.core.json.request;

public class PinRequest extends SimpleRequest {
    public String pin;
}
