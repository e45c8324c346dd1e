/*
 * Runs one sample authorization check. It builds a client from the credential.server.url system
 * property or a default URL, fills in audit and certificate data, and calls
 * checkCredentialAuthorization. It then prints either a failure notice or the result's value,
 * type, cause and server error.
 */
package com.renmetia.ws.credential;

import com.renmetia.ws.credential.client.enums.TypeCertificate;
import com.renmetia.ws.credential.client.factory.FactoryClient;
import com.renmetia.ws.credential.client.interfaces.IClient;
import com.renmetia.ws.credential.client.model.AccessAuditObject;
import com.renmetia.ws.credential.client.model.CertificateInfo;
import com.renmetia.ws.credential.client.model.CredentialResponse;

import java.util.Calendar;
import java.util.Date;

public class Main {

	public static void main(String[] args) {
		FactoryClient factoryClient = new FactoryClient();
		IClient client = factoryClient.getClient(System.getProperty("credential.server.url", "https://service.example"), 60000);
		AccessAuditObject accessAuditObject = new AccessAuditObject("http:triplelocasiip", "1.0", "192.168.9.1", "FireFox", Calendar.getInstance().getTime());
		CertificateInfo certificateInfo = new CertificateInfo("101939834021328979", new Date(), new Date(), "Jane Doe", "jdoe", TypeCertificate.PF, "jane.doe@mail.example");
		CredentialResponse response = client.checkCredentialAuthorization(accessAuditObject, certificateInfo, "12345678", "234", new Date());
		// Failure is tested first. A response that was never filled starts out failed, so the
		// null-argument and exception paths land here, and getResult is read only on success.
		if(response.isFailed()) {
			System.out.print("Fallo en el envio");
		}else if(response.isSucceded()) {
			System.out.print(response.getResult().getValue() + " "+ response.getResult().getType() + " " + response.getResult().getCause() + " " + response.getResult().getServerError());
		}
	}

}
