package com.renmetia.ws.ar.xml.model;

/**
 * Documento adjunto a una solicitud.
 */
public interface DocumentFile {

}
