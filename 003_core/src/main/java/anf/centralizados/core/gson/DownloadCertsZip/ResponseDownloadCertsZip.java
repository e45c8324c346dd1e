/*
 * Response type adding nothing to ResponseImpl; only its success flag and error id are available.
 */
package anf.centralizados.core.gson.DownloadCertsZip;

import anf.centralizados.core.json.response.impl.ResponseImpl;
import anf.centralizados.core.json.response.Response;

public class ResponseDownloadCertsZip extends ResponseImpl implements Response {

    public ResponseDownloadCertsZip() {
    }

}
