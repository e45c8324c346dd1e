/*
 * Chooses a mapper by which request form is present. A profile request wins when both are set, and
 * null is returned when neither is, so callers must check the result.
 */
package anf.jfxclient.ui.mapper;

import anf.jfxclient.models.CertRequestData;

public class RequestMapperFactory {

    private RequestMapperFactory() { }

    public static RequestMapper getRequestMapper(CertRequestData certRequestData, boolean edit){
        if(certRequestData.getCertProfileRequest() != null){
            return new CertRequestMapper(certRequestData.getCertProfileRequest(), edit);
        } else if(certRequestData.getWsarRequest() != null){
            return new DataCertRequestMapper(certRequestData.getWsarRequest(), edit);
        } else {
            return null;
        }
    }

}
