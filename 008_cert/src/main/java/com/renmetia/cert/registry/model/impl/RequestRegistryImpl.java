/*
 * Empty implementation of RequestRegistry, with no state or methods of its own.
 */
package com.renmetia.cert.registry.model.impl;

import com.renmetia.cert.registry.model.RequestRegistry;

public class RequestRegistryImpl implements RequestRegistry {
}
