package com.renmetia.cryptotoken.tkmanager.token.detect;

import com.renmetia.cryptotoken.api.token.SmartCardInfo;

import java.io.File;
import java.util.List;

/**
 * Recibe los cambios detectados en los dispositivos conectados.
 */
public interface TokenDetectorClient {

	public Object onUsbDetect(List<File> usbs);

	public Object onCardDetect(List<SmartCardInfo> cards);

	public Object onCentralCertDetect(String user);
}
