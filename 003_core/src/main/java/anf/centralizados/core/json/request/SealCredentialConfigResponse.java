/*
 * BasicResponse subclass carrying a SealCredentialConfig.
 */
package anf.centralizados.core.json.request;

import com.renmetia.oauth.json.BasicResponse;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SealCredentialConfigResponse extends BasicResponse {

    private SealCredentialConfig config;

    public SealCredentialConfigResponse(SealCredentialConfig config) {
        // Passes whether config is non-null, with null as the second argument, to the
        // BasicResponse constructor.
        super(config != null, null);
        this.config = config;
    }
}
