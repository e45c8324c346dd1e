/*
 * Carries a client name, access key, callback URL and SealCredentialConfig; Lombok supplies
 * accessors plus no-argument and all-field constructors.
 */
package anf.centralizados.core.json.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SealCredentialConfigRequest {

    private String clientName;
    private String accessKey;
    private String callbackUrl;
    private SealCredentialConfig config;

    /**
     * Leaves callbackUrl and config null.
     */
    public SealCredentialConfigRequest(String clientName, String accessKey) {
        this.clientName = clientName;
        this.accessKey = accessKey;
    }
}
