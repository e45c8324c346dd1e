/*
 * Holds a name, pass and pin; Lombok generates the getters, the setters, a no-argument constructor
 * and an all-arguments constructor taking name, pass and pin in that order.
 */
package anf.centralizados.core.json.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
public class SealCredentialConfig {
    @Getter @Setter
    private String name;
    @Getter @Setter
    private String pass;
    @Getter @Setter
    private String pin;
}
