package anf.centralizados.core.json.seal;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Seal credential information
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SealCredentialInfo {
	
	/** Credential id */
	private String id;
	
	/** Serial number */
	private String serial;
	
	/** Issue date */
	private Date issueDate;
	
	/** Expiration date */
	private Date expirationDate;
	
	/** Last update date */
	private Date lastUpdate;
	
	/** Credential status*/
	private boolean enabled;
	
	/** User credential */
	private String user;
	
	/** Credential alias name */
	private String alias;
	
	/** Credential locator */
	private String localizator;
	
	/** PIN counter */
	private int pinCounter;
	
	/** PUK counter */
	private int pukCounter;
}
