/*
 * Receives update notifications from the tray icon over a WebSocket and passes the user named in
 * each one to a callback. handle marks the client as connected and registers handlers: each
 * incoming buffer is parsed on executorService, off the event loop, and a close clears the
 * connected flag before running the optional disconnect callback.
 */
package com.renmetia.cryptotoken.server;

import com.renmetia.cryptotoken.api.thread.AsyncExecutor;
import com.renmetia.cryptotoken.json.UpdateNotification;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.oauth.json.JSONFactory;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.WebSocket;

import java.util.function.Consumer;

public class TrayIconNotificationHandler implements Handler<WebSocket>, AsyncExecutor {

   private static final Logger log = Logger.getLogger(TrayIconNotificationHandler.class);

   private Consumer<String> onUserChange;

   private Consumer<Void> onDisconnect;

   private boolean clientConnected;

   public TrayIconNotificationHandler(Consumer<String> onUserChange) {
      this.onUserChange = onUserChange;
   }

   @Override
   public void handle(WebSocket webSocket) {
      clientConnected = true;
      webSocket.handler((Buffer data) -> executorService.execute(() -> {
               try {
                  // Parse or callback failures are only logged, so one bad message does not close
                  // the socket.
                  UpdateNotification notification = JSONFactory.
                        buildObject(data.getBytes(), "update", UpdateNotification.class);
                  onUserChange.accept(notification.getUser());

               } catch(Exception e) {
                  log.error(e);
               }
            })).closeHandler(ignore -> {
               log.info("cerrando websocket del tray icon");
               clientConnected = false;
               if(onDisconnect != null) {
                  onDisconnect.accept(null);
               }
            })
            .exceptionHandler(err -> {
               log.info("manejando error de websocket");
               log.error(err);

            });

      System.out.println("Client Connected!");
   }

   public boolean isClientConnected() {
      return clientConnected;
   }


   /**
    * Read only when the socket closes, so it may be set or replaced after handle has run.
    */
   public void setOnDisconnect(Consumer<Void> onDisconnect) {
      this.onDisconnect = onDisconnect;
   }
}
