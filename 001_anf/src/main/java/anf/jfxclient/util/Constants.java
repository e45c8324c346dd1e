package anf.jfxclient.util;

/**
 * Keys for shared application state. Each value equals its constant's name. Values must stay
 * distinct, since entries are addressed by these strings and two equal keys would reach the same
 * entry.
 */
public class Constants {
    
    /** Contiene el stage actual */
    public static final String PRIMARY_STAGE = "PRIMARY_STAGE";
    /** Contiene el flow principal */
    public static final String MAIN_FLOW = "MAIN_FLOW";
    /** Contiene los datos de login del usuario */
    public static final String USER_LOGIN_DATA = "USER_LOGIN_DATA";    
    /** Contiene los certificados emitidos disponibles para la app */
    public static final String AVAILABLE_CERT_DATA = "AVAILABLE_CERT_DATA";
    /** Contiene los certificados que se van a procesar  */
    public static final String CERT_DATA_TO_PROCESS = "CERT_DATA_TO_PROCESS";
    /** Contiene el elemento que reperesenta el boton pulsado en la cabecera del formulario principal */
    public static final String WINDOW_BUTTON_ACTION = "WINDOW_BUTTON_ACTION";
    /** Contiene la clase encargada de realizar las peticiones a la api */
    public static final String CERT_CREATE_API = "CERT_CREATE_API";
    /** Contiene el flow actual que se esta ejecutando */
    public static final String CURRENT_FLOW = "CURRENT_FLOW";
    /** Contiene los datos extra para activar un dispositivo */
    public static final String SMARTCARD_ACTIVATION = "SMARTCARD_ACTIVATION";
    /** Contiene una lista con los distintos threads generado por la aplicacion, como puede ser el thread
     *  encargado de las llamadas a la api */
    public static final String APP_THREADS = "APP_THREADS";
    /** Contiene el secret pin para generar certificados */
    public static final String SECRET_PIN = "SECRET_PIN";
    /** Contiene el flow de descarga e instalacion de un certificado */
    public static final String DOWNLOAD_FLOW = "DOWNLOAD_FLOW";
}
