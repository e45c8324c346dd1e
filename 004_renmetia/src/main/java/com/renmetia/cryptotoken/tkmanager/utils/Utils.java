/*
 * Static helpers for hex conversion through BouncyCastle Hex, extraction of single bytes from a
 * number, operating-system checks on the lowercased os.name property, quoted absolute paths and an
 * all-zero test. Apart from the logger, no state is shared.
 */
package com.renmetia.cryptotoken.tkmanager.utils;

import com.renmetia.cryptotoken.log.Logger;

import java.io.File;
import java.util.Scanner;

import org.bouncycastle.util.encoders.Hex;

public class Utils {
    
    private static final Logger log = Logger.getLogger(Utils.class);
    
    public static final String JARPATH_SEPARATOR="/";
    public static final String INIPATH_SEPARATOR="\\";
    
    /**
     * Output goes to two places: the label and the closing empty line go through the logger, while
     * the signed decimal bytes go to System.out, so they may not appear together.
     */
    public static void printByteArray2(byte[] arr){
        log.info("Array: ");
        for(int i = 0; i < arr.length; i++) 
            System.out.print(arr[i] + " ");
        log.info("");
    }
    
    public static void printByteArray(byte[] arr){
        log.info(bytArrayToHexString(arr));
    }
    
    /**
     * Keeps only the low 16 bits, high byte first: 0x1234 gives "1234", and 0x12345 gives "2345".
     */
    public static String bytArrayToHexString(int dw) {
        return bytArrayToHexString(new byte[]{BYTE1(dw), BYTE0(dw)});
    }
    
    public static String bytArrayToHexString(byte[] bytes) { 
        return new String(Hex.encode(bytes));
    }

    public static byte[] hexStringToByteArray(String s) {
        return Hex.decode(s);
    }
    
    private String getInputText(String Label) {

        Scanner in = new Scanner(System.in);
        System.out.print(Label + "  ");

        return in.next();

    }

    /**
     * Masking undoes sign extension, so byte -1 returns 255.
     */
    public static int UBYTE(byte b) {
        return (b & 0xff);
    }

    /**
     * Shifts the wanted byte down and masks it. For 0x12345678, BYTE3 gives 0x12, BYTE2 0x34,
     * BYTE1 0x56 and BYTE0 0x78.
     */
    public static byte BYTE3(long i) {
        return ((byte)((i >> 24) & 0xff));
    }
    
    public static byte BYTE2(long i) {
        return ((byte)((i >> 16) & 0xff));
    }
    
    public static byte BYTE1(long i) {
        return ((byte)((i >> 8) & 0xff));
    }
    
    public static byte BYTE0(long i) {
        return ((byte)(i & 0xff));
    }
    
    public static boolean isWindowsOS() {
        boolean result = false;
        String OS = System.getProperty("os.name").toLowerCase();

        if (OS.indexOf("win") >= 0) {
            result = true;
        }

        return result;
    }
    
    public static boolean isMacOS() {
        boolean result = false;
        String OS = System.getProperty("os.name").toLowerCase();

        if (OS.indexOf("mac") >= 0) {
            result = true;
        }

        return result;
    }

    public static boolean isUnixOS() {
        boolean result = false;
        String OS = System.getProperty("os.name").toLowerCase();
        // Linux matches through "nux".
        if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0) {
            result = true;
        }
        return result;
    }

    public static boolean isSolarisOS() {
        boolean result = false;
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.indexOf("sunos") >= 0) {
            result = true;
        }
        return result;
    }
    
    /**
     * Obtiene el path absoluto
     */
    public static String getAbsFilePath(String file){
        // Wraps the path in double quotes and turns each platform separator into a slash, so on
        // Windows C:\a\b.txt becomes "C:/a/b.txt" with the quotes included.
        String path = new File(file).getAbsolutePath();
        return ("\""+path+"\"").replace(File.separator, "/");
    } 
    
    /**
     * Stops at the first non-zero byte; an empty array returns true.
     */
    public static boolean isZerosArray(byte[] bytes){
        boolean completed=true;
        for(int i=0;i<bytes.length;i++){
            if(bytes[i]!=0){
                completed=false;
                break;
            }
        }
        return completed;
    }
    
}
