package com.renmetia.timestamp.exception;

import lombok.Getter;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.tsp.TSPException;

/**
 * Excepcion lanzada por un fallo en la TSU.
 * 
 * La excepcion contiene el codigo, la etiqueta y el texto de estado
 * que definen el fallo.
 */
@Getter
public class TSUFailureException extends TSPException {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Codigo del fallo
	 */
	private final int errorCode;
	
	/**
	 * Etiqueta describiendo el fallo
	 */
	private final String errorLabel;
	
	/**
	 * Estado del fallo
	 */
	private final String statusString;
	
	public TSUFailureException(final PKIStatusInfo statusInfo) {
		super(getMsg(statusInfo.getFailInfo(), statusInfo.getStatusString()));
		
		
		// Missing failure info gives code 0, which maps to notSupportedError.
		this.errorCode = statusInfo.getFailInfo() != null ? statusInfo.getFailInfo().intValue() : 0;
		this.errorLabel = getErrorLabel(this.errorCode);
	
		PKIFreeText freeText = statusInfo.getStatusString();
		// Only the first free-text entry is kept; a missing or empty text leaves an empty string,
		// never null.
		if (freeText != null && freeText.size() > 0) {
			this.statusString = freeText.getStringAtUTF8(0).toString();
		} else {
			this.statusString = "";
		}
	}
	
	public TSUFailureException(DERBitString bistString, String freeText) {
		// The text is wrapped in a PKIFreeText so the message is built the same way as from a
		// PKIStatusInfo.
		super(getMsg(bistString, freeText != null ? new PKIFreeText(freeText) : null));
		
		this.errorCode = bistString != null ? bistString.intValue() : 0;
		this.errorLabel = getErrorLabel(this.errorCode);
		
		if (freeText != null) {
			this.statusString = freeText;
		} else {
			this.statusString = "";
		}
	}
	
	/**
	 * Obtiene el mensaje de error a partir de los campos de estado.
	 *
	 * @param bistString
	 *            BIT STRING que indica la causa del fallo con un valor
	 *            numerico.
	 * @param freeText
	 *            Texto libre con la descripcion del fallo.
	 * @return El mensaje de error.
	 */
	private static String getMsg(final ASN1BitString bistString,
			final PKIFreeText freeText) {
		// intValue packs the failure bits into one int; with no bit string the code is 0.
		int code = bistString != null ? bistString.intValue() : 0;
		String errorLabel = getErrorLabel(code);
		
		// The message carries the label, not the number, and adds the status text only when there
		// is at least one entry.
		String msg = "PKIFailureInfo: " + errorLabel;
		if (freeText != null && freeText.size() > 0) {
			msg +=  " | StatusString: " + freeText.getStringAtUTF8(0);
		}
		
		return msg;
	}

	/**
	 * Obtiene la etiqueta que indica la causa del fallo en la TSA.
	 *
	 * @param code
	 *            Codigo que indica la causa del fallo en la TSA.
	 * @return Etiqueta que indica la causa del fallo en la TSA.
	 */
	private static String getErrorLabel(final int code) {
		String errorLabel;
		// Cases are the single-bit PKIFailureInfo values, e.g. 32 is badRequest. A code with two
		// or more bits set, or 0, matches no case and becomes notSupportedError.
		switch (code) {
		case 1:
			errorLabel = "incorrectData";
			break;
		case 2:
			errorLabel = "wrongAuthority";
			break;
		case 4:
			errorLabel = "badDataFormat";
			break;
		case 8:
			errorLabel = "badCertId";
			break;
		case 16:
			errorLabel = "badTime";
			break;
		case 32:
			errorLabel = "badRequest";
			break;
		case 64:
			errorLabel = "badMessageCheck";
			break;
		case 128:
			errorLabel = "badAlg";
			break;
		case 16384:
			errorLabel = "badPOP";
			break;
		case 32768:
			errorLabel = "missingTimeStamp";
			break;
		default:
			errorLabel = "notSupportedError";
			break;
		}
		return errorLabel;
	}
	
	/**
	 * @return Etiqueta que indica la causa del fallo
	 */
	public String getErrorLabel() {
		return this.errorLabel;
	}
	
	public static void main(String[] args) throws TSUFailureException {
		throw new TSUFailureException(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText("error"), new PKIFailureInfo(32)));
	}
}
