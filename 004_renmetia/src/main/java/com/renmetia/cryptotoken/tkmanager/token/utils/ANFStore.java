/*
 * Bundles a storage path, a java.security KeyStore and a ManagerType, read back through getters
 * and never changed after construction. The constructor taking a CriticalAccesStore keeps only the
 * part of the absolute root before the first backslash, so a root of "C:\" becomes "C:", and it
 * always sets the type to PLUGSIGN.
 */
package com.renmetia.cryptotoken.tkmanager.token.utils;

import com.renmetia.cryptotoken.tkmanager.ManagerType;

import java.nio.file.Paths;
import java.security.KeyStore;

public class ANFStore {
    
    private String storePath;
    
    private KeyStore keystore;
    
    private ManagerType type;
    
    public ANFStore(String path, KeyStore ks,ManagerType type){
        storePath=path;
        keystore=ks;
        this.type=type;
    }
    
    public ANFStore(CriticalAccesStore store){
        String aux=Paths.get(store.getStorePath().getAbsolutePath()).getRoot().toString();
        // Requires the root to contain a backslash; if it has none, as with the Unix root "/",
        // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        storePath=aux.substring(0,aux.indexOf("\\"));
        keystore=store.getKeystore();
        type=ManagerType.PLUGSIGN;
    }

    public KeyStore getStore() {
        return keystore;
    }

    public String getPath() {
        return storePath;
    }

    public ManagerType getType() {
        return type;
    }
    
    
    
}
