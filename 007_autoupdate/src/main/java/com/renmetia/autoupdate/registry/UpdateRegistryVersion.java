/*
 * Finds an installed application among the Windows Uninstall entries under HKEY_LOCAL_MACHINE by
 * its DisplayName and overwrites its DisplayVersion with the given version. It returns true once
 * one entry has been changed. It returns false when no entry matches or when any registry call
 * fails.
 */
package com.renmetia.autoupdate.registry;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateRegistryVersion {
    private static final Logger log = LogManager.getLogger(UpdateRegistryVersion.class);
	
    /**
     * The WOW6432Node root is scanned first, so when an app is listed under both roots only its
     * 32-bit entry is changed.
     */
    private static String[] uninstallKeys = new String[] {
    		"SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
    		"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
        };
    
    public static boolean updateVersion(String appName, String version ) {
    	log.info("intentando actualizar la version de {} en el registro con la version {}",appName, version);
    	
    	try {
    		for (String uninstallKey : uninstallKeys) {
    			
            String[] subKeys = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, uninstallKey);
    
            for (String subKey : subKeys) {
                String appKey = uninstallKey + "\\" + subKey;
    
                String displayName = null;
                // A subkey whose DisplayName cannot be read is skipped, so one odd entry does not
                // end the scan.
                try {
                    displayName = Advapi32Util.registryGetStringValue(
                        WinReg.HKEY_LOCAL_MACHINE, appKey, "DisplayName");
                } catch (Exception ignored) {}
    
                // The match is exact and case-sensitive, and the first match ends the search.
                if (displayName != null && displayName.equals(appName)) {
                    // A failure here is not caught locally. It falls to the outer catch and ends
                    // the whole search with false.
                    String displayVersion = Advapi32Util.registryGetStringValue(
                           WinReg.HKEY_LOCAL_MACHINE, appKey, "DisplayVersion");
                    
                    log.info("CLSID: {}" , subKey);
                    log.info("DisplayName: {}" , displayName);
                    log.info("DisplayVersion: {}" , displayVersion);
                    
                    // Writing under HKEY_LOCAL_MACHINE usually needs administrator rights. If the
                    // write throws, the method returns false.
                    Advapi32Util.registrySetStringValue(
                    		WinReg.HKEY_LOCAL_MACHINE, appKey, "DisplayVersion", version);
                    
                    log.info("DisplayVersion changed to {} for CLSID: {}", version, subKey);
                    return true;
                }
            }
    	}
    	return false;
    	} catch (Exception e) {
    		log.error("error intentando actualizar la version en el registro",e);
    		return false;
    	}
    }
}
