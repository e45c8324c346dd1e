package com.renmetia.cryptotoken.json;

import lombok.Getter;
import lombok.Setter;

/**
 * Respuesta de la aplicacion de bandeja a {"Type":"ShowWindow"}.
 */
@Getter @Setter
public class TrayIconShowWindow {

	private boolean result;
}
