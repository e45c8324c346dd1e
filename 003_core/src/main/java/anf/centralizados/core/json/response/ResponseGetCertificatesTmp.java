/*
 * ResponseGetCertificates counterpart with a LinkedList of Strings.
 */
package anf.centralizados.core.json.response;

import java.util.LinkedList;

public interface ResponseGetCertificatesTmp extends Response {

    LinkedList<String> getResult();
    void setResult(LinkedList<String> result);

}
