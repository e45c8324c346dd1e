/*
 * Unchecked; the message embeds the code, e.g. 500 gives "server error code 500".
 */
package com.renmetia.centralizados.error;

public class ServerErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServerErrorException(int code) {
		super("server error code " + code);
	}
}
