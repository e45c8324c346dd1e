package com.renmetia.timestamp.services;

import com.renmetia.timestamp.client.TSUClient;
import com.renmetia.timestamp.client.impl.TSAClientANF;
import com.renmetia.timestamp.model.URLTSU;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Gestiona las TSU disponibles
 *
 */
public final class TSUController {

	/**
	 * Almacena las TSU disponibles
	 */
	private List<URLTSU> tsus = new ArrayList<>();
	/**
	 * Indica si las TSU deben estar o no en orden random 
	 */
	private boolean shuffle = false;
	
	/**
	 * Primera TSU a utilizar
	 */
	private static URLTSU firstToUse = null;
	
	/**
	 * Puntero que indica la siguiente TSU a utilizar cuando esta en modo shuffle = false.
	 */
	private int pointer = 0;
	
	/**
	 * Construye el controlador de TSU con la url por defecto
	 * @param user Usuario de la TSU
	 * @param pass Clave de la TSU
	 */
	public TSUController(String user, String pass) {
		List<URLTSU> urls = new ArrayList<URLTSU>();
		urls.add(new URLTSU("https://tsu.timestamp.example/TimeStampServer/TimeServer", user, pass));
		init(urls);
		
	}
	
	/**
	 * Construye el controlador de TSU con las URL proporcionadas
	 * @param urls Lista de URL de las TSU a gestionar
	 */
	public TSUController(List<URLTSU> urls) {
		init(urls);
	}
	
	/**
	 * Construye el controlador de TSU con las URL proporcionadas
	 * @param urls Lista de URL de las TSU a gestionar
	 */
	public TSUController(URLTSU... urls) {
		// Null or no URLs skips init, so the TSU list stays empty.
		if (urls != null && urls.length > 0) {
			init(Arrays.asList(urls));
		}
	}
	
	/**
	 * Inicializa el controlador de TSU
	 * @param urls Lista de URL de las TSU a gestionar
	 */
	private void init(List<URLTSU> urls) {
		// URLs are deduplicated by exact string; the first entry for a repeated URL is kept and
		// later ones are dropped.
		Set<String> urlSet = new TreeSet<>();
		for (URLTSU url : urls) {
			if (urlSet.add(url.getUrl())) {
				// When an access key is set, it overwrites the password of every kept entry except
				// URLs containing the host named here. It is read only at construction, so it must
				// be set before the controller is built.
				if(urlAccessKey != null && !url.getUrl().contains("tsu5.timestamp.example")) {
					url.setPass(urlAccessKey);
				}
				this.tsus.add(url);
			}
		}

		// The stored list is shuffled once per instance, so even with shuffle false the cyclic
		// order is random.
		Collections.shuffle(this.tsus);
	}
	
	/**
	 * Indica si se quiere o no el uso random en las TSU
	 * @param shuffle true si se quiere random
	 */
	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}
	public boolean isShuffle() {
		return this.shuffle;
	}
	
	/**
	 * Indica cual va a ser la primera TSU que debe utilizarse. 
	 * <pre>
	 * Estatica, afecta a cualquier instancia.
	 * </pre>
	 *
	 * @param url
	 *            Direccion del servidor de sellado de tiempo.
	 */
	public static void setFirstTSU(URLTSU url) {
		// Static: once set it takes precedence in every instance until set back to null.
		firstToUse = url;
	}
		
	/**
	 * @return Listado de TSU utilizadas
	 */
	public List<URLTSU> getTsus() {
		// Returns the internal list itself, so changes made by the caller affect later selection.
		return this.tsus;
	}
	
	/**
	 * @return Numero de TSU utilizadas
	 */
	public int getTSUCount() {
		return this.tsus.size();
	}
	
	
	/**
	 * Obtiene un cliente para la TSU indicada en url
	 * @param url URL de la TSU a conectar
	 * @param chain Cadena de certificados
	 * @return Un cliente TSU para la TSU.
	 * @throws IndexOutOfBoundsException si url es null
	 */
	private TSUClient connectTSU(final URLTSU url, final X509Certificate[] chain) {
		if (url == null) {
			throw new IndexOutOfBoundsException("ERR_TSU_URL_NULL");
		}
			
		return getClientForURL(url, chain);
	}
	
	/**
	 * Obtiene el siguiente cliente TSU para las url indicadas:
	 *   1 - si firstToUse!=null, entonces se usa esa TSU
	 *   2 - en caso contrario, se usa la TSU indicada por el puntero (de forma ciclica),
	 *       o sobre una lista desordenada si shuffle=true
	 */
	public TSUClient connectNextTSU(final X509Certificate[] chain) {
		TSUClient client = null;
		
		//si existe una TSU prioritaria, intenta conectarlo en primer lugar
		if (firstToUse != null) {
			// For a non-null URL connectTSU always returns a new client, so the list below is not
			// consulted.
			client = connectTSU(firstToUse, chain);
		}
		
		// Returns the current pointer and increments it under the instance lock, so concurrent
		// calls get different start positions.
		int cursor = getPointer();
		try {
			if (client == null) {
				//trabaja con otra lista en base a las tsu disponibles
				List<URLTSU> clone = new ArrayList<>(this.tsus);
	
				if (this.shuffle) {
					Collections.shuffle(clone);
				} else {
					// Wraps the cursor into range; e.g. pointer 5 with 3 TSUs starts at index 2.
					cursor %= clone.size(); //alg de la vuelta
				}
				
				//empezamos con cursor, y hasta alcanzar al ultimo
				while (client == null && cursor < clone.size()) {
					//solicita el siguiente sello
					client = connectTSU(clone.get(cursor), chain);
					// Moves past the entry just used so the stored pointer names the following
					// TSU.
					cursor++;
				}
			}
		} finally {
			// In finally so the pointer is stored even if building a client throws; setPointer
			// reduces it modulo the list size.
			this.setPointer(cursor);
		}
		
		return client;
	}
	
	/**
	 * Establece el puntero que indica la siguiente TSU a utilizar cuando shuffle = false
	 * @param cursor nuevo valor del puntero
	 */
	private synchronized void setPointer(int cursor) {
		// Keeps the pointer inside the list; e.g. cursor 3 with 3 TSUs resets it to 0.
		this.pointer = cursor % this.tsus.size();
	}
	
	/**
	 * Obtiene la siguiente TSU a utilizar tener en cuenta que es ciclica y se reinicia cuando
	 * de haber finalizado
	 * @return Puntero que indica la proxima TSU a utilizar.
	 */
	private synchronized int getPointer() {
		// Post-increment: the caller gets the old value while the field moves on, both under the
		// same lock as setPointer.
		return this.pointer++;
	}
	
	/**
	 * Obtiene una conexion a una TSU en el controlador
	 * @param chain Cadena de certificados de la TSU
	 * @return Cliente de la TSU
	 */
	public TSUClient getTSAClient(final X509Certificate[] chain) {
		if (firstToUse != null) {
			return connectTSU(firstToUse, chain);
		}
		
		// Unlike connectNextTSU this never moves the pointer; without shuffle it always uses the
		// first entry of the order fixed in init.
		List<URLTSU> clone = new ArrayList<>(tsus);
		if (shuffle) {
			Collections.shuffle(clone);
		}
		
		return connectTSU(clone.get(0), chain);
	}
	
	/**
	 * Obtiene el cliente adecuado para la url indicada
	 * @param url URL con la url de la TSU y credenciales
	 * @param chain Certificados de la TSU
	 * @return Cliente TSU para la URL indicada
	 */
	private TSUClient getClientForURL(final URLTSU url, final X509Certificate[] chain) {
		if (url == null) {
			return null;
		}
		
		// A new client is built on every call; nothing is cached.
		return new TSAClientANF(url.getUrl(), chain, url.getUser(), url.getPass());
	}
	
	/**
	 * Static and read only in init, so it affects controllers built after it is set.
	 */
	private static String urlAccessKey = null;
	
	public static void setAccessKey(String accessKey) {
		urlAccessKey = accessKey;
	}
}
