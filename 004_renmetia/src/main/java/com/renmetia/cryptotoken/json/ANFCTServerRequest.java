package com.renmetia.cryptotoken.json;

/**
 * Generic class for all requests.
 * <p>
 * Any request should extend from this class. Basically it has one attribute: command, which holds the name of the service to be invoked at the server.
 *
 */
public abstract class ANFCTServerRequest {

	/**
	 * The request command. This is mapped to a service.
	 */
	private String command;

	/**
	 * The default empty constructor.
	 */
	protected ANFCTServerRequest() {
	}


	/**
	 * Subclasses pass the service name here. The protected empty constructor leaves command null,
	 * so getCommand returns null.
	 */
	protected ANFCTServerRequest(String command) {
		this.command=command;
	}

	/**
	 *
	 * @return The name of the command invoked.
	 */
	public String getCommand() {
		return command;
	}

}
