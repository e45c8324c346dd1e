/*
 * Response whose result is a list of strings.
 */
package anf.centralizados.core.json.response;

import java.util.List;

public interface ResponseGetAlias extends Response {

    List<String> getResult();
    void setResult(List<String> result);
}
