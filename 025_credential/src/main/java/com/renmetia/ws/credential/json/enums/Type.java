/*
 * Three kinds of response: server error, error, or plain message.
 */
package com.renmetia.ws.credential.json.enums;

public enum Type {
    SERVER_ERROR, ERROR, MESSAGE;
}
