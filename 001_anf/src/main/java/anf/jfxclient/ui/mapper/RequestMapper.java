/*
 * Contract for filling a VBox with one request's data sections.
 */
package anf.jfxclient.ui.mapper;

import javafx.scene.layout.VBox;

public interface RequestMapper {

    void mapRequest(VBox container);

}
