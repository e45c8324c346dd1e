package com.renmetia.ws.ar.xml.service.params;

/**
 * Datos EPREL de la solicitud. Ningún código del programa lee sus campos: la clase solo
 * recibe el objeto "eprelParams" de la petición.
 */
public class EprelParams {

}
