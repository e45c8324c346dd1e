/*
 * Severity choices for Log4jFacade.log, each mapped to the Log4j level of similar name, with WARM
 * mapped to warn.
 */
package anf.jfxclient.log4j;

public enum LogType {

  DEBUG,INFO,WARM, ERROR,FATAL;

}
