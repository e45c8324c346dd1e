package com.renmetia.cryptotoken.tkmanager.token;

import com.renmetia.cryptotoken.config.AtrObject;
import com.renmetia.cryptotoken.config.DvcType;
import com.renmetia.cryptotoken.tkmanager.PKCS11ModuleFactory;
import com.renmetia.cryptotoken.tkmanager.PKCS11Type;
import com.renmetia.cryptotoken.tkmanager.utils.Utils;
import jnasmartcardio.Smartcardio.JnaCard;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;

import java.io.IOException;
import java.math.BigInteger;

public class ANFTokenVault extends ANFTokenAbstract {

	public ANFTokenVault(JnaCard card, AtrObject atr) throws IOException {
	    super (DvcType.VAULT_IC, null, card, atr);

	    // Resolves the pkcs11 associated with this atr.
	    Utils.getAbsFilePath (atr.getPkcs11());
	}


	public ANFTokenVault (CK_TOKEN_INFO tinfo) throws IOException {
		super (DvcType.VAULT_IC, tinfo, null, null);
		this.serialNumber = new BigInteger(
				new String(tinfo.getSerialNumber()).trim(),
				16).toString();
	}

    @Override
	public String getTokenPkcs11() {
		return this.atr != null ? this.atr.getPkcs11() : PKCS11ModuleFactory.getModule(PKCS11Type.VAULT_HSM);
	}

	@Override
	public String getTokenSerialNumber() {
		return this.serialNumber;
	}


}
