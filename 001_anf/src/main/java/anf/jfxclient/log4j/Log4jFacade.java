/*
 * Routes messages to Log4j loggers named after the caller's class, choosing the level from a
 * LogType value, and offers two shortcuts: error with a stack trace, and warn. Each call asks
 * LogManager for the logger again, and no state is kept here.
 */
package anf.jfxclient.log4j;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log4jFacade {

  private static Logger getLogger(Class clazz){
    return LogManager.getLogger(clazz);
  }

  public static void log(Class clazz, String log, LogType logType){

    // A null logType makes this enum switch throw NullPointerException before anything is logged.
    switch (logType){
      case DEBUG:
         getLogger(clazz).debug(log);
         break;
      case INFO:
          getLogger(clazz).info(log);
          break;
      case ERROR:
          getLogger(clazz).error(log);
          break;
      // WARM is the LogType constant that maps to the warn level.
      case WARM:
          getLogger(clazz).warn(log);
          break;
      case FATAL:
          getLogger(clazz).fatal(log);
          break;
    }
  }

  public static void logException(Class clazz, String log, Throwable e){
    getLogger(clazz).error(log,e);
  }

  public static void logWarn(Class clazz, String log){
    getLogger(clazz).warn(log);
  }

}
