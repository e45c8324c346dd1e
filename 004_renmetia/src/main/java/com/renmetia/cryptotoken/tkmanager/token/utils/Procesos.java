/*
 * Runs an external command and returns its standard output as a list of lines, in order. Output is
 * read to the end of the stream before waitFor is called. A non-zero exit code is only logged. Any
 * exception is logged, and the lines gathered so far are returned, so a command that cannot start
 * yields an empty list rather than an error.
 */
package com.renmetia.cryptotoken.tkmanager.token.utils;

import com.renmetia.cryptotoken.log.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class Procesos {
    
    private static final Logger log = Logger.getLogger(Procesos.class);
    
    
    public static ArrayList lanzarProceso(String comando){
        
        ArrayList<String> datos = new ArrayList<String>();
        
        try {
            
            // exec(String) splits the command on whitespace and does not honour quotes, so a
            // single argument cannot contain spaces.
            Process p = Runtime.getRuntime().exec(comando);
      
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            
            String auxiliar="";
            while ((auxiliar = br.readLine()) != null) {
                datos.add(auxiliar);
            }
            
            int result=p.waitFor();

            if (result != 0) {
                log.info("proceso retorna: " + result);
            } 
            
        }catch (Exception ex) {
            log.error(ex);
        }
        return datos;
    }
    
}
