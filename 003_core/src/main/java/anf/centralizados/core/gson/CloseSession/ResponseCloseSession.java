package anf.centralizados.core.gson.CloseSession;

import anf.centralizados.core.json.response.Response;

public class ResponseCloseSession implements Response {

    private boolean success;
    private String errorId;

    public ResponseCloseSession() {
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getErrorId() {
        return errorId;
    }

    @Override
    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

}
