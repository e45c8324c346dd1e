package com.renmetia.cryptotoken.tkmanager.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class Client {
    
  public static void main(String[] args) {
      
      
      
      // Polls the local port 6425 forever. Each pass sends one JSON line and prints the
      // single-line reply.
      while(true){
        try {
            Socket socket = new Socket("127.0.0.1", 6425);
            // A read past 10 seconds throws, and the sleep is skipped, so the next attempt starts
            // at once.
            socket.setSoTimeout(10000);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
            writer.println("{\"Type\":\"IsUserLogin\"}");
            writer.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String message = reader.readLine();
            System.out.println(message);
            reader.close();
            writer.close();
            socket.close();
            Thread.sleep(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
      }
  }
}
