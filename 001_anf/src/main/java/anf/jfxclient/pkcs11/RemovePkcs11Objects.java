/*
 * Console tool that logs in to a PKCS#11 token and destroys every public key, private key and
 * certificate object it finds there. main asks for a card type, initializes that module, lists the
 * slots with a token present, and reads a slot number and a PIN. Command-line arguments, if given,
 * then override the slot and the PIN. After opening a read-write session and logging in as user,
 * readAll calls readObjects once per object class. Each call runs a find, prints the class, id and
 * label of each hit, and destroys it.
 */
package anf.jfxclient.pkcs11;

import anf.jfxclient.log4j.Log4jFacade;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.PKCS11ModuleFactory;
import com.renmetia.cryptotoken.tkmanager.PKCS11Type;
import com.renmetia.pkcs11.jna.CKR;
import com.renmetia.pkcs11.jna.CKU;
import com.renmetia.pkcs11.jna.CK_ATTRIBUTE;
import com.renmetia.pkcs11.jna.CK_SLOT_INFO;
import com.renmetia.pkcs11.jna.LongRef;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.PKCS11Exception;
import com.renmetia.utils.OSUtils;

import java.util.Arrays;
import java.util.Scanner;

public class RemovePkcs11Objects {
	
	private static final Logger log = Logger.getLogger(RemovePkcs11Objects.class);
	
	public static void main(String[] args) throws Throwable {	
		
		Scanner sc = new Scanner(System.in);
		
		// solicitar tipo
		System.out.println("Escoja un tipo de tarjeta:");
	
		PKCS11Type[] values = PKCS11Type.values();
		
		for(int i = 0; i < values.length; i++) {
			
			System.out.println("(" + (i+1) + "): " + values[i]);		
		}
		
		// Options are shown starting from 1, so the input is shifted to a zero-based index. A
		// non-numeric line throws NumberFormatException and ends the program.
		int typeIndex = Integer.parseInt(sc.nextLine()) - 1;
		
		while(typeIndex < 0 || typeIndex >= values.length) {
			System.out.println("Debe indicar un numero de opcion valido (entre 1 y " + values.length + ")");
			typeIndex = Integer.parseInt(sc.nextLine()) - 1;			
		}
		
		PKCS11Type type = values[typeIndex];
			
		OSUtils.isWindows();
		
		// inicializar
		long flags = 0;
		flags |= 4L; // CKF_SERIAL_SESSION
		flags |= 2L; // CKF_RW_SESSION
		
		P11Manager p11 = PKCS11ModuleFactory.getP11(type);
		p11.initialize();				
		
		long[] slots = p11.GetSlotList(true);
		
		log.info("Dispositivos conectados: "+slots.length);
		
		int slot = 0;
		
		String PIN = "12345678";
		
		// Sorting is required because the slot check below and the later lookup both use
		// Arrays.binarySearch.
		Arrays.sort(slots);
		
		System.out.println("Seleccione un dispositivo:");
		for(long sloti:slots){
			CK_SLOT_INFO slotInfo = p11.getSlotInfo(sloti);			
			System.out.println("Dispositivo No. " + sloti + ": " + new String(slotInfo.slotDescription));
		}
		
		while(true){
			System.out.print("Indique el No. del dispositivo:");
			slot = sc.nextInt();

			if(Arrays.binarySearch(slots, slot) >= 0){
				break;
			} else {
				System.out.println("El dispositivo " + slot + " no es correcto");
			}
		}
		
        System.out.print("Introduzca el PIN ("+PIN+"):");
        // Consumes the rest of the line left after nextInt, so the following nextLine reads the
        // PIN entry.
        sc.nextLine();
        String userPin = sc.nextLine().trim();
        // An empty entry keeps the default PIN.
        if(!userPin.isEmpty()){
        	PIN = userPin;
        }
        
        System.out.println("Usando PIN "+new String(PIN));
		
		int c = 0;
		
		// Arguments are read by position after the prompts: args[0] as the slot, then the next one
		// as the PIN. If args[0] is not an integer, c stays 0 and that same value is taken as the
		// PIN. For example, ["abc"] keeps the chosen slot and sets PIN to "abc".
		if(args.length > c){
			try {
				slot = Integer.valueOf(args[c]);
				c++;
			} catch(Exception e){
				Log4jFacade.logException(RemovePkcs11Objects.class, e.getMessage(), e);
			}
		}
		if(args.length > c){
			PIN = args[c++];
		}
		
		int index = Arrays.binarySearch(slots, slot);
		
		if(index >= 0){
			LongRef session = new LongRef();
			log.info("cargando dispositivo con slot "+slot);
			long result = p11.getPkcs11().OpenSession(slots[index], flags, null, null, session);
			long p11_session = session.value;
			log.info("C_Login...");
			result = p11.getPkcs11().Login(p11_session, CKU.USER, PIN.getBytes());
			log.info("C_Login... "+new PKCS11Exception(result));
			// Returning here also skips the final log line.
			if(result != CKR.OK){
				log.info("No se pudo iniciar sesion en el dispositivo, no se destruye ningun objeto");
				return;
			}
			
			final boolean delete = true;
			
			readAll(p11, p11_session, delete);
		} else if (slots.length > 0){
			log.info("Solo hay "+(slots.length)+" dispositivos, el slot "+slot+" no es correcto, debe ser entre 0 y "+(slots.length-1)+" inclusive");
		}
		
		log.info("FINALIZA PROCESO DE LIMPIEZA DE SMART CARD");
	}
	
	public static void readAll(P11Manager p11, long p11_session, boolean delete) throws PKCS11Exception{
		long type = 2L; // CKO_PUBLIC_KEY
		log.info("destruyendo todos los objetos CKO_PUBLIC_KEY ");
		readObjects(p11, p11_session, type, delete);
		
		log.info("destruyendo todos los objetos CKO_PRIVATE_KEY ");
		type = 3L; // CKO_PRIVATE_KEY
		readObjects(p11, p11_session, type, delete);
		
		log.info("destruyendo todos los objetos CKO_CERTIFICATE ");
		type = 1L; // CKO_CERTIFICATE
		readObjects(p11, p11_session, type, delete);
	}
	
	private static void readObjects(P11Manager p11, long p11_session, long type, boolean delete) throws PKCS11Exception{
		// The search template matches objects of the given class that are stored on the token
		// (CKA_TOKEN true), not session objects.
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[2];
		// 0 = CKA_CLASS, 1 = CKA_TOKEN
		attributes[0] = new CK_ATTRIBUTE(0L, Long.valueOf(type));
		attributes[1] = new CK_ATTRIBUTE(1L, Boolean.valueOf(true));
		long res = p11.getPkcs11().FindObjectsInit(p11_session, attributes);
		
		long [] objects = new long[100];
		LongRef count = new LongRef();
		// A single FindObjects call fills up to 100 handles, and count.value tells how many were
		// written. Only those are printed and destroyed before FindObjectsFinal ends the search.
		p11.getPkcs11().FindObjects(p11_session, objects, count);
		
		log.info("cantidad de objetos encontrados: "+count.value);
		
		for(int i=0; i < count.value; i++){
			
			// CKA_CLASS, CKA_ID, CKA_LABEL
			CK_ATTRIBUTE[] ckatr = {
					new CK_ATTRIBUTE(0L),
					new CK_ATTRIBUTE(258L),
					new CK_ATTRIBUTE(3L)
			};
			
			res = p11.getPkcs11().GetAttributeValue(p11_session, objects[i], ckatr);
			for(int j=0;j<ckatr.length;j++){
				System.out.print(ckatr[j].type+" "+ckatr[j].getValueStr()+" ");
			}
			if(delete){
				res = p11.getPkcs11().DestroyObject(p11_session, objects[i]);
				log.info("Objeto " + ckatr[0] + " destruido");
			}
		}
		
		p11.getPkcs11().FindObjectsFinal(p11_session);	
	}
}
