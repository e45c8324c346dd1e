/*
 * Finds writable mounted partitions on sd disks other than sda by joining two command outputs,
 * once, in the constructor. The findmnt listing is parsed into a map from device name (like /sdb1)
 * to mount path. Each /dev/disk/by-uuid symlink is then matched on the same device name, and its
 * filesystem serial is extracted. Serials converted to decimal become keys of unidadesConectadas,
 * and cargarUSBs turns that map into the usbs list that getUSBUnits returns without rescanning.
 */
package com.renmetia.cryptotoken.usb.impl;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.usb.USBController;
import com.renmetia.cryptotoken.usb.USBFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

public class LinuxUSBController implements USBController {
	
	private static final Logger log = Logger.getLogger(LinuxUSBController.class);
	
	/**
	 * Decimal serial to mount path; a later partition with the same serial replaces the earlier
	 * one.
	 */
	HashMap<String,String> unidadesConectadas = new HashMap<String, String>();

	ArrayList<USB> usbs = new ArrayList<USB>();

	public LinuxUSBController() {
		unidadesConectadas.clear();
		usbs.clear();		
		String so = System.getProperty("os.name");
		// When os.name lacks Linux, only the name is logged and both collections stay empty.
		if (so.contains("Linux")) {
			unidadesConectadas();			
		} else {
			log.info(System.getProperty("os.name"));
		}
	}

	private void unidadesConectadas() {
		try {
			Process listUUIDProccess = Runtime.getRuntime().exec("ls -l /dev/disk/by-uuid");
			InputStream streamUUID = listUUIDProccess.getInputStream();
			byte[] outUUID = IOUtils.toByteArray(streamUUID);
			// Output is read fully before waitFor; a non-zero exit aborts the whole scan through
			// the catch below.
			int resultListUUID = listUUIDProccess.waitFor();
            if (resultListUUID != 0) {
                throw new IOException("ERR_LIST_UUID_USB (ls -l /dev/disk/by-uuid) returns "+resultListUUID);
            }
            
            String strUUIDList = new String(outUUID);
            
            String listPathCommand = "df --output=source,target";
            listPathCommand = "findmnt -o source,target";
            Process listUSBPaths = Runtime.getRuntime().exec(listPathCommand);
            InputStream streamUSBPaths = listUSBPaths.getInputStream();
            byte[] outListUSBPaths = IOUtils.toByteArray(streamUSBPaths);
            int resultListUSBPaths = listUSBPaths.waitFor();
            if (resultListUSBPaths != 0) {
                throw new IOException("ERR_LIST_USB_PATHS ("+listPathCommand+") returns "+resultListUSBPaths);
            }
            
            String outputListUSBPaths = new String(outListUSBPaths);
            
            Map<String, String> mountPaths = new TreeMap<String, String>();
            
            BufferedReader readerUSBPaths = new BufferedReader(new StringReader(outputListUSBPaths));
            // StringReader reports ready while it is open, so the null check below is what ends
            // this loop.
            while (readerUSBPaths.ready()) {
            	String mountPathline = readerUSBPaths.readLine();
            	if(mountPathline == null) {
            		break;
            	}
            	mountPathline = mountPathline.trim();
            	String separator = "─/";
            	separator = "─/";
            	// Example: "/dev/sdb1 └─/media/usb" splits into "/dev/sdb1 └" and "media/usb"; the
            	// first token gives key "/sdb1" and the path becomes "/media/usb". Lines without
            	// "─/" are skipped.
            	int locationOfPath = mountPathline.indexOf(separator);
            	if(locationOfPath != -1) {          
            		String[] split = mountPathline.split(separator);
            		if(split.length == 2) {
            			String mountKey = split[0].trim();
            			String[] split2 = mountKey.split(" ");
            			if(split2.length >= 2) {
            				mountKey = split2[0].trim();
            				int locationOfLastSeparator = mountKey.lastIndexOf("/");
            				if(locationOfLastSeparator!=-1) {
            					// The key keeps its leading slash so it matches the suffix taken
            					// from the by-uuid link target.
            					mountKey = mountKey.substring(locationOfLastSeparator);
            				}
            				String path = "/"+split[1].trim();
            				mountPaths.put(mountKey, path);            			
            			}            		
            		}            	
            	}
            }

     		BufferedReader readerUUID = new BufferedReader(new StringReader(strUUIDList));
     		while (readerUUID.ready()) {
     			String uuidLine = readerUUID.readLine();
     			if(uuidLine==null) {
     				break;
     			}
     			// Accepts links whose target starts with ../../sd but not ../../sda, so the first
     			// disk is never listed.
     			if(!uuidLine.contains("../../sda")
     					&&
     					(
     							uuidLine.contains("../../sd")
     							|| uuidLine.contains("../../sdb")
     							|| uuidLine.contains("../../sdc")
     							|| uuidLine.contains("../../sdd")
     							|| uuidLine.contains("../../sde")
     							|| uuidLine.contains("../../sdf")
     					)
     					) {
     				int lastIndexOf = uuidLine.lastIndexOf("/");
     				// A line like "... 1234-ABCD -> ../../sdb1" yields "/sdb1"; links with no
     				// matching findmnt entry are dropped.
     				String mount = uuidLine.substring(lastIndexOf);
     				String path = mountPaths.get(mount);
     				if(mount !=null && path != null) {
     					String[] split = uuidLine.split(" ");
     					String uuid = detectSerialNumber(split);
						if(uuid != null) {
							log.info("mounted in: "+mount+", path: "+ path+", uuid:"+uuid);							
							File fp = new File(path);
							log.info(fp + " existe: "+(fp.exists() && fp.canWrite()));
							// Only mount points that exist and are writable are recorded.
							if (fp.exists() && fp.canWrite()) {
								// the serial is stored as the decimal value of its hex digits
								uuid = uuid.replace("-", "");								
								// Example: 1234-ABCD becomes 1234ABCD, then 305441741.
								uuid = ""+Long.parseLong(uuid, 16);
								unidadesConectadas.put(uuid, path);
							}
						}
     				}
     			}
     		}
		} catch (IOException | InterruptedException e) {
			// A failed command is only logged; cargarUSBs still runs with whatever was gathered
			// before the failure.
			log.error(e);
		}		
		cargarUSBs();
	}

	/**
	 * Scans the space-split ls fields for a serial. A token of two four-character halves joined by
	 * a hyphen is returned as is. Otherwise a 16-character token third from the end, the field
	 * before "->" and the target, is cut to its last eight characters as XXXX-XXXX; for example,
	 * 0123456789ABCDEF gives 89AB-CDEF. The "->" token contains a hyphen but fails the length
	 * test. Returns null when neither form appears.
	 */
	private String detectSerialNumber(String[] split) {
		for(int i=0; i<split.length; i++) {
			String text = split[i].trim();
			if(text.contains("-")) {
				String[] div = text.split("-");
				if(div.length == 2 && div[0].length()== div[1].length() &&div[0].length()==4) {
					return text;
				}
			}
			else if(i==split.length-3 && text.length()==16) {
				return text.substring(8, 12)+"-"+ text.substring(12);
			}
		}
		return null;
	}

	private void cargarUSBs() {
		// Order follows HashMap iteration, so the list order is unspecified; the map value, the
		// mount path, is passed first to match newUSB's parameters.
		unidadesConectadas.entrySet().forEach(e->{
			usbs.add(USBFactory.newUSB(e.getValue(), e.getKey()));
		});
	}

	@Override
	public ArrayList<USB> getUSBUnits() {
		return usbs;		
	}

}
