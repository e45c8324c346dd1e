/*
 * Sends one-line JSON requests to a tray icon process listening on a local socket, and maps its
 * single-line JSON reply onto a given class. connect opens a fresh socket for each call, writes
 * the message without a newline, reads one line with a one-minute read timeout and parses it with
 * JSONFactory. If nothing is listening, connect logs a warning and returns null, so callers must
 * handle a null result; other failures become TrayIconException.
 */
package com.renmetia.cryptotoken.server;

import com.renmetia.cryptotoken.api.tkmanager.exception.TrayIconException;
import com.renmetia.cryptotoken.json.TrayIconShowWindow;
import com.renmetia.cryptotoken.json.TrayIconUserLogin;
import com.renmetia.oauth.json.JSONFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrayIconClient {

   private static final Logger log = LogManager.getLogger(TrayIconClient.class);


   public static void main( String[] args ) throws IOException {
      loginToLocalAuthServer();
   }

   public static TrayIconUserLogin loginToLocalAuthServer() {

      TrayIconUserLogin login = null;
      login = connect(TrayIconUserLogin.class, "{\"Type\":\"IsUserLogin\"}");

      // A null login means the tray icon is not running and is passed back as is; only an explicit
      // false result is treated as an error.
      if(login != null && !login.isResult()) {
         throw new TrayIconException("ERR_BAD_RESPONSE_LOCAL_SERVER");
      }

      return login;
   }

   public static TrayIconShowWindow openTrayIconWindows() throws IOException {
      TrayIconShowWindow login = null;
      login = TrayIconClient.connect(TrayIconShowWindow.class, "{\"Type\":\"ShowWindow\"}");
      return login;
   }

   public static <E> E connect(Class<E> clazz, String message) {
      E result = null;
      try ( Socket socket = new Socket("127.0.0.1", 6425);

            PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)); ) {

         if( !socket.isConnected() ) {
            throw new Exception("NO TRAY ICON SERVER RUNNING");
         }

         // With this timeout a silent peer cannot block readLine forever; after one minute the
         // read fails with an IOException and surfaces as TrayIconException.
         socket.setSoTimeout((int)TimeUnit.MINUTES.toMillis(1));

         writer.print(message);
         writer.flush();

         String resp = reader.readLine();
         result = JSONFactory.buildObject(resp, clazz);

      } catch(ConnectException e) {
         // si no está la aplicación arrancada, no hay nada que hacer
         log.warn("NO TRAY ICON SERVER RUNNING");
      } catch(IOException e) {
         throw new TrayIconException(e);
      } catch(Exception e) {
         log.info(e);
         throw new TrayIconException("ERR_LOCAL_SERVER", e);
      }

      return result;
   }


}
