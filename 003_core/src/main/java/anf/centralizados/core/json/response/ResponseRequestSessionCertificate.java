/*
 * Response carrying a userId, a result string and an alias, each with its own getter and setter.
 */
package anf.centralizados.core.json.response;

public interface ResponseRequestSessionCertificate extends Response {

    String getUserId();
    void setUserId(String userId);

    String getResult();
    void setResult(String result);

    String getAlias();
    void setAlias(String alias);

}
