/*
 * Adds an MFAType selector to the common userId and pass request fields.
 */
package anf.centralizados.core.json.request;

import com.renmetia.centralizados.enums.MFAType;

public class MFATypeRequest extends SimpleRequest {
    public MFAType type;
}
