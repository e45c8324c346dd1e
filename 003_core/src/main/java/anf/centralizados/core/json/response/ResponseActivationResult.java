/*
 * Response contract for an activation: a result flag, logs, activated and to-activate certificate
 * counts, certificate request infos, an XML string and a list of integrity flags.
 */
package anf.centralizados.core.json.response;

import anf.centralizados.core.json.response.obj.CertRequestInfoObj;

import java.util.List;

public interface ResponseActivationResult extends Response {

    boolean isResult();

    void setResult(boolean result);

    /**
     * Read-only here, as no setter is declared.
     */
    List<String> getLogs();

    int getCertsActivated();

    void setCertsActivated(int certsActivated);

    int getCertsToActivate();

    void setCertsToActivate(int certsToActivate);

    List<CertRequestInfoObj> getCertReqInfos();

    void setCertReqInfos(List<CertRequestInfoObj> certReqInfos);

    String getXml();

    void setXml(String xml);

    List<Boolean> getIntegrity();

    void setIntegrity(List<Boolean> integrity);
}
