/*
 * Holds a response type with a value, a code string and optional Errors and ErrorsServer causes;
 * with only getters, values are fixed once constructed.
 */
package com.renmetia.ws.credential.json.model;

import com.renmetia.ws.credential.json.enums.Errors;
import com.renmetia.ws.credential.json.enums.ErrorsServer;
import com.renmetia.ws.credential.json.enums.Type;

public class Response {
    private Type type;
    private String value;
    private String code;
    private Errors cause;
    private ErrorsServer serverError;

    /**
     * Leaves every field null.
     */
    public Response() {
        super();
    }

    public Response(Type type, String value, String code, Errors cause, ErrorsServer serverError)
    {
        this.type = type;
        this.value = value;
        // Stored as given; nothing checks it against cause.getCode().
        this.code = code;
        this.cause = cause;
        this.serverError = serverError;
    }

    /**
     * Only the type is set; value, code, cause and serverError stay null, so getter callers must
     * handle null.
     */
    public Response(Type type)
    {
        this.type = type;
    }

    public Errors getCause()
    {
        return cause;
    }

    public Type getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }

    public ErrorsServer getServerError(){
    	return serverError;
    }

    public String getCode() {
        return code;
    }

}
