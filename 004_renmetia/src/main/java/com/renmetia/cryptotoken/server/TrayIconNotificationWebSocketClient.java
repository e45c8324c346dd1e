/*
 * Owns one Vert.x instance and opens a WebSocket to a tray icon service on the local host, handing
 * the socket to a TrayIconNotificationHandler that forwards user changes. The constructor sets
 * Vert.x and Netty system properties before the Vert.x instance is created. connect is
 * synchronized and blocks its caller until the handshake succeeds or fails, or ten seconds pass.
 * It then reports the handler's connected flag.
 */
package com.renmetia.cryptotoken.server;

import com.renmetia.cryptotoken.log.Logger;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.file.FileSystemOptions;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class TrayIconNotificationWebSocketClient {

   private static final Logger log = Logger.getLogger(TrayIconNotificationWebSocketClient.class);
   private Consumer<String> onUserChange;
   private HttpClient httpClient;
   Vertx  vertx;
   TrayIconNotificationHandler notificationHandler;

   public TrayIconNotificationWebSocketClient(Consumer<String> onUserChange) {
      this.onUserChange = onUserChange;
      System.setProperty("vertx.disableFileCaching", "true");
      System.setProperty("vertx.disableDnsResolver", "true");
      System.setProperty("vertx.disableFileCPResolving", "true");
      // The working directory falls back from the PUBLIC environment variable to the user home,
      // then to the current directory.
      String vertxFolder = System.getenv("PUBLIC");
      if (vertxFolder == null) {
         vertxFolder = System.getProperty("user.home");
      }
      if (vertxFolder == null) {
         vertxFolder = new File(".").getAbsolutePath();
      }
      System.setProperty("vertx.cwd", vertxFolder);
      VertxOptions vertxOptions = new VertxOptions();
      vertxOptions.setFileSystemOptions(new FileSystemOptions().setFileCachingEnabled(true));
      System.setProperty("io.netty.tryReflectionSetAccessible", "false");
      vertx = Vertx.vertx(vertxOptions);
      notificationHandler = new TrayIconNotificationHandler(onUserChange);
      createNewClient();
   }

   public synchronized boolean connect(Consumer<Void> onDisconnect) throws Throwable {

      if(!notificationHandler.isClientConnected()) {
         AtomicReference<Object> resultError = new AtomicReference<>(null);
         CountDownLatch latch = new CountDownLatch(1);
         // Set again before each attempt, so the most recent caller's onDisconnect is the one that
         // runs when the socket closes.
         notificationHandler.setOnDisconnect(ignore -> {
            log.info("cerrando un cliente");

            if(onDisconnect != null) {
               onDisconnect.accept(ignore);
            }

         });
         // Each attempt uses a fresh HttpClient, replacing the one built by the constructor or by
         // an earlier attempt.
         createNewClient();
         httpClient.webSocket(6542, "127.0.0.1", "/test", onConnectedWebSocket -> {
            if(onConnectedWebSocket.failed()) {
               log.error(onConnectedWebSocket.cause());

               if(onConnectedWebSocket.result() != null) {
                  onConnectedWebSocket.result().close();
               }

            } else {
               notificationHandler.handle(onConnectedWebSocket.result());
            }
            // Counted down on both outcomes, so await returns as soon as the attempt settles. On a
            // timeout the method still returns the current connected flag.
            latch.countDown();
         });

         try {
            latch.await(10, TimeUnit.SECONDS);
         } catch(InterruptedException e) {
            log.error(e);
         }
      }

      return notificationHandler.isClientConnected();

   }

   private void createNewClient() {
      HttpClientOptions options = new HttpClientOptions();

      options.setHttp2MaxPoolSize(1);
      httpClient = vertx.createHttpClient(options);
   }


}
