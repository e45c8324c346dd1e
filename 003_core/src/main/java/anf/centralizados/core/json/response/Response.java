package anf.centralizados.core.json.response;

/**
 * Basic interface for all responses.
 *
 */
public interface Response {
    /**
     * Every response interface here extends this shared success flag and error id.
     */
    boolean isSuccess();

    void setSuccess(boolean success);

    String getErrorId();

    void setErrorId(String errorId);
}
