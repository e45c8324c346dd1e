/*
 * An empty class with no fields or methods of its own.
 */
package com.renmetia.oauth.json;

public class AbstractRequest {

}
