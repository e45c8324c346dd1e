/*
 * Response carrying mail, phone number, idioma, nombreCompleto and alias, each as a String with
 * its own getter and setter.
 */
package anf.centralizados.core.json.response;

public interface ResponseGetPersonalInformacion extends Response {

    String getMail();
    void setMail(String mail);

    String getPhoneNumber();
    void setPhoneNumber(String phoneNumber);

    String getIdioma();
    void setIdioma(String idioma);

    String getNombreCompleto();
    void setNombreCompleto(String nombreCompleto);

    String getAlias();
    void setAlias(String alias);

}
