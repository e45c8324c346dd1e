/*
 * Request type that adds nothing to what AbstractRequest defines.
 */
package com.renmetia.oauth.json;

public class BasicRequest extends AbstractRequest {

}
