/*
 * Marker interface with no members, so implementing it adds no behavior.
 */
package com.renmetia.cert.registry.model;

public interface RequestRegistry {

}
