package com.renmetia.cryptotoken.json;

import lombok.Getter;
import lombok.Setter;

/**
 * Base de las respuestas de servicio: indica si la operacion fue correcta y, si no, el error.
 */
@Getter @Setter
public abstract class AbstractResponse {

	private boolean success;
	private String error;
}
