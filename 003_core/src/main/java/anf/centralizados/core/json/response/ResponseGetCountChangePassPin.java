/*
 * Response reporting a password change count, the last change date as a String, and a list of
 * InfoChangePinObj entries under getCountChanges.
 */
package anf.centralizados.core.json.response;

import anf.centralizados.core.json.response.obj.InfoChangePinObj;

import java.util.List;

public interface ResponseGetCountChangePassPin extends Response {

    int getCountPassChanges();
    void setCountPassChanges(int countPassChanges);

    String getLastDateChange();
    void setLastDateChange(String lastDateChange);

    List<InfoChangePinObj> getCountChanges();
    void setCountChanges(List<InfoChangePinObj> countChanges);

}
