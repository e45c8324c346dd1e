package com.renmetia.utils;

import com.renmetia.cryptotoken.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class SerialUtils {

	private final static Logger log = Logger.getLogger(SerialUtils.class);
	
    /**
     * Never returns null: off Windows, or on any failure, the fixed ten-digit fallback string is
     * returned.
     */
    public final static String getComputerSerialNumber() throws RuntimeException{
        String sn = null;
                if (OSUtils.isWindows()){
                	try {
	                	InputStream is = null;
	                	Process procEsc = null;
	            		File wmic = new File(System.getenv("systemroot"), "system32" + File.separator + "wbem" + File.separator + "wmic.exe");
	            		if(!wmic.exists()){
	            			throw new FileNotFoundException(wmic + " no existe");
	            		}
	            		procEsc = Runtime.getRuntime().exec(new String[]{wmic.getCanonicalPath(), "bios", "get", "serialnumber"});
						// Closing stdin keeps wmic from waiting for console input while its output
						// is read.
						procEsc.getOutputStream().close();
						is = procEsc.getInputStream();
						try(Scanner sc = new Scanner(is);){
	                        while((sn != null || sc.hasNext())) {
	                        	String next = sc.next();
	                        	// Scanner splits on whitespace, so the token after the header is
	                        	// taken, and a serial containing spaces keeps only its first word.
	                        	if ("SerialNumber".toLowerCase().equals(next.toLowerCase())) {
	                        		if(sc.hasNext()) {
	                        			sn = sc.next();
	                                	sn = sn.trim();
	                        		}
	                        		break;
	                        	}
	                        }
						}finally{
							is.close();
						}
	                } catch (Throwable e) {
	                	log.error("error obteniendo el numero de serie de la maquina", e);
	                }
                }
                if(sn == null){
                	sn = "0000000000";
                }
        return sn;
    }
    
	/**
	 * Obtiene y arma el password para cifrar la clave privada en el container a partir del numero de serie
	 * del dispositivo entregado.
	 * @param unit unidad donde es ubica el dispositivo
	 * @return password de la tarjeta o null si no es una unidad valida o no tiene la clave generada.
	 * @throws IOException mensajes de error para que den soporte generar el dato faltante.
	 */
	public static String getSerialNumber(String unit) throws IOException {
		// Null comes from a null unit or from buildPassword; a serial that cannot be read surfaces
		// as IOException instead.
		if (unit == null) return null;
		String serial = getUSBSerialNumber(unit);
		if (serial != null)
			return buildPassword(serial);
		else
			return null;
	}
	
	/**
	 * Obtiene el numero de serie del usb
	 * 
	 * @param unit : Unidad logica del dispositivo
	 * @return Numero de serie
	 * @throws IOException si no se pudo obtener el numero de serie
	 */
	public static String getUSBSerialNumber(String unit) throws IOException {
		String s = null;
		// The FileStore attribute is tried first; the dir command runs only when that yields
		// nothing.
		s = getSerialFileStore(unit);
		if (s == null) {
			s = getSerialCommandWindows(unit);
		}
		if (s == null)
			throw new IOException("ERR_DEVICE_SERIAL_NUMBER");
		else
			return s;
	}

	/**
	 * Obtiene el numero de serial de la unidad a partir de la ruta del dispositivo
	 * @param unit : o ruta del dispositivo
	 * @return numero de serial o null si esta mal o esta en problemas.
	 */
	public static String getSerialFileStore(String unit) {
		log.info("getSerialFileStore(" + unit + ")");
		String serial;
		FileStore fileStore;
		if (unit == null)
			return null;
		// replace drops every separator, e.g. "E:\" becomes "E:".
		if (unit.endsWith(File.separator))
			unit = unit.replace(File.separator, "");
		for ( Iterator<FileStore> it = FileSystems.getDefault().getFileStores().iterator(); it.hasNext(); ) {
			try {
				fileStore = it.next();
				// A store matches only when its hashCode equals that of the unit plus separator,
				// e.g. "E:\", and its name contains the unit.
				if (fileStore.hashCode() == (unit + File.separator).hashCode() && fileStore.toString().contains(unit)) {
					serial = fileStore.getAttribute("volume:vsn").toString();
					try {
						// The attribute is decimal; values above Integer.MAX_VALUE throw here and
						// the store is skipped. Example: 305419896 gives "12345678", returned as
						// "1234-5678". Values shorter than eight hex digits, such as 0xABCDEF, are
						// not accepted.
						Integer valueOf = Integer.valueOf(serial, 10);
						String hexString = Integer.toHexString(valueOf);
						hexString = hexString.toUpperCase();
						if (hexString.length() == 8) {
							hexString = hexString.substring(0, 4) + "-" + hexString.substring(4, 8);
							return hexString;
						}
					} catch (NumberFormatException e) {
						log.error(e);
					}
				}
			} catch (NumberFormatException | IOException e) {
				log.error(e);
			}
		}
		return null;
	}

	/**
	 * Obtiene el numero de serie mediante el uso de comando DIR. Se usa solo en sistemas operativos windows para comprobar el
	 * numero de serie.
	 * 
	 * @param unit serial number (lo mas seguro es que sea una unidad)
	 * @return codigo de serial
	 * @throws IOException
	 */
	public static String getSerialCommandWindows(String unit) throws IOException {
		log.info("getSerialCommandWindows(" + unit + ")");
		// la unidad se pasa a cmd, no se aceptan metacaracteres del shell
		if (unit != null && unit.matches(".*[&|<>^\"%].*"))
			return null;
		String serial = null;
		PrintStream out = System.out;
		// Up to three attempts; setting t to 0 on success ends the loop.
		int t = 3;
		// reintentar mientras se obtiene el numero de serie
		while (t-- > 0) {
			synchronized (out) {
				ByteArrayOutputStream out1 = new ByteArrayOutputStream();
				String command = "cmd /c dir " + unit +  ":";
				log.info("obteniendo numero de serie de USB con comando: " + command);
				Process process = Runtime.getRuntime().exec(command);
				try {
					System.setOut(new PrintStream(out1, true));
					log.info("esperando por ejecucion de numero de serie de USB");
					// Waits at most one minute, then reads whatever output is available.
					process.waitFor(1, TimeUnit.MINUTES);
					log.info("termino de ejecutar numero de serie de USB");
					BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
					// Restored here and again in finally, so the swap never outlives an attempt.
					System.setOut(out);
					int n = 0;
					while ((serial = stdInput.readLine()) != null) {
						// Only the second output line counts, and only if it contains a dash.
						if (n == 1 && serial.contains("-")) {
							t = 0;
							break;
						}
						n++;
					}
				} catch (Exception e) {
					log.error(e);
				} finally {
					System.setOut(out);
				}
			}
		}
		if (serial != null) {
			int indexOf = serial.indexOf("-");
			if (indexOf != -1) {
				// Keeps everything from four characters before the dash, e.g. "... is 1234-5678"
				// becomes "1234-5678".
				String substring = serial.substring(indexOf - 4);
				return substring;
			}
		}
		return serial;
	}

	/**
	 * Realiza toda la logica necesaria para identificar y armar el password requerido para trabajar con la clave privada en
	 * el container.
	 * 
	 * @param serial : Numero de serie de la tarjeta en algo como ABCD-ABCD
	 * @return string que corresponde al password de la tarjeta o null cuando hay problemas, ya sea que no sea un numero de
	 *         serie o no tenga el correspondiente
	 */
	public static String buildPassword(String serial) {
		// serial must not be null. Example: "ABCD-1234" becomes "ABCD1234", which parses as hex to
		// 2882343476 and is returned as that decimal string. long is needed because eight hex
		// digits can exceed Integer.MAX_VALUE.
		int indexOf = serial.indexOf("-");
		if (indexOf != -1) {
			String substring = serial.substring(indexOf - 4).trim();
			String replace = substring.replace("-", "");
			// Anything other than exactly eight characters after removing the dash, or content
			// that is not hex, yields null.
			if(replace.length() == 8) {
				try {
					long parseLong = Long.parseLong(replace, 16);
					String hexSerial = Long.toString(parseLong);
					return hexSerial;
				}catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

}
