package com.renmetia.cryptotoken.json;

import lombok.Getter;
import lombok.Setter;

/**
 * Respuesta de la aplicacion de bandeja a {"Type":"IsUserLogin"}.
 */
@Getter @Setter
public class TrayIconUserLogin {

	private boolean result;
	private boolean login;
	private String userId;
	private String userPassword;
}
