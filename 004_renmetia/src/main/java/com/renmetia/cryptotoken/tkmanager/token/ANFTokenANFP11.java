package com.renmetia.cryptotoken.tkmanager.token;

import com.renmetia.cryptotoken.config.DvcType;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.PKCS11ModuleFactory;
import com.renmetia.cryptotoken.tkmanager.PKCS11Type;
import com.renmetia.firmas.jni.InitANFP11;
import com.renmetia.pkcs11.jna.CK_TOKEN_INFO;
import com.renmetia.utils.SerialUtils;

import java.io.IOException;
import java.math.BigInteger;

import org.apache.logging.log4j.Level;

public class ANFTokenANFP11 extends ANFTokenAbstract {

	private static final Logger log = Logger.getLogger(ANFTokenANFP11.class);

	public ANFTokenANFP11 (CK_TOKEN_INFO tinfo, long slot) throws IOException {
		super (DvcType.ANFP11, tinfo, null, null);
		this.serialNumber = new String (tinfo.getSerialNumber()).trim();
		if (this.serialNumber.isEmpty()){
			try {
				log.info(new Object[] {"el numero de serie del slot " + slot +
				        " de ANFP11, esta vacio", Level.WARN});
				log.info("token info: " + tinfo);
				this.serialNumber = SerialUtils.getSerialNumber(InitANFP11.get().getSlotUnit(slot));
			} catch (Exception e) {
				log.error(e);
			}
		}
		if(this.serialNumber==null || this.serialNumber.isEmpty()) {
			log.error("el numero de serie del slot " + slot +
			        " de ANFP11 es nulo, se pondra en 0");
			this.serialNumber="0";
		}
		this.serialNumber = new BigInteger(this.serialNumber,16).toString();
	}

	@Override
	public String getTokenPkcs11() {
		return PKCS11ModuleFactory.getModule(PKCS11Type.ANFP11);
	}

	@Override
	public String getTokenSerialNumber() {
		return this.serialNumber;
	}
}
