/*
 * Declares configureLogger, a static method whose empty body performs no configuration.
 */
package anf.jfxclient.log4j;

public class Log4jConfigurator {

  public static void configureLogger(){
  }

}
