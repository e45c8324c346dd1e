/*
 * Sends a PKCS#10 certificate request to a registration endpoint as a zip holding the request and
 * a signed XML file. sendCertificateRequest optionally stores the raw bytes, parses them and
 * checks the CSR signature; only a valid signature leads on, either to an HTTP upload when connect
 * is set or to plain success when it is not. The upload passes credentials as query parameters and
 * the locator as a header, and succeeds only on an exact "<OK/>" reply. Failures to store or send
 * are wrapped in StoreCSRError and SendCSRError.
 */
package com.renmetia.cryptotoken.activation.client;

import com.renmetia.cryptotoken.activation.exception.NullCSRError;
import com.renmetia.cryptotoken.activation.exception.SendCSRError;
import com.renmetia.cryptotoken.activation.exception.StoreCSRError;
import com.renmetia.cryptotoken.activation.result.CertRequestInfoImpl;
import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.PKCS10RequestFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

public class CertRequestActivationClient {
    private static final Logger log = LogManager.getLogger(CertRequestActivationClient.class);
    /**
     * When false, valid CSRs are reported successful without any network call.
     */
    private boolean connect = true;
    private File csrStore = null;
    /**
     * Canonical path of the signed XML zipped with the request; set only by the constructor when
     * connect is true.
     */
    private String arSignedFilePath;
    private int retryTimes = 3;
    String certReqURL = "https://requests.example/ra/certificaterequest";
    String user = "<USERNAME>";
    String pass = "<PASSWORD>";

    public CertRequestActivationClient(boolean connect, File arSignedFilePath) {
        this.connect = connect;

        if(connect) {
            try {
                this.arSignedFilePath = arSignedFilePath.getCanonicalPath();
            } catch(IOException e) {
                log.catching(e);
            }
        }
    }

    public CertRequestActivationClient(File arSignedFilePath) {
        // Connects only if the file is given and exists; otherwise connect is false and the path
        // stays unset.
        this((arSignedFilePath != null) && arSignedFilePath.exists(), arSignedFilePath);
    }

    public CertRequestActivationClient() {
    }

    public CertRequestActivationClient(String certReqURL) {
        this.certReqURL = certReqURL;
    }

    public void setCsrStore(File csrStore) {
        this.csrStore = csrStore;
    }

    /**
     * A null p10 throws NullCSRError; a bad signature returns success false with no request info.
     */
    public ActivationRequestResult sendCertificateRequest(String localizator, byte[] p10) {
        ActivationRequestResult result = new ActivationRequestResult();

        if(p10 != null) {
            if(csrStore != null) {
                try {
                    // The bytes are stored before signature verification, so even an invalid CSR
                    // is kept.
                    FileUtils.writeByteArrayToFile(csrStore, p10);
                } catch(Exception e) {
                    throw new StoreCSRError(e);
                }
            }

            PKCS10Request csr = PKCS10RequestFactory.createOldPKCS10(p10);

            boolean ok = csr.verifySignature();
            log.info("csr signature: " + ok);

            if(ok) {
                if(connect) {
                    sendRequest(localizator, csr, result);
                } else {
                    result.setSuccess(true);
                }
            }
        } else {
            log.error("no se pudo obtener la codificacion en formato PKCS10");
            throw new NullCSRError();
        }

        return result;
    }

    private void sendRequest(String localizador, PKCS10Request csr, ActivationRequestResult result) {
        try {
            X500Name subject = csr.getSubject();
            boolean ok = false;
            byte[] pkcs10 = csr.getEncoded();

            log.info("enviando PKCS10 a " + certReqURL);

            // Credentials are URL-encoded as UTF-8 query parameters; the locator also travels in a
            // request header.
            URL url = new URL(certReqURL + "?USERNAME=" + URLEncoder.encode(user, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(pass, "UTF-8"));
            URLConnection httpConn = url.openConnection();
            httpConn.setRequestProperty("localizator", localizador);

            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            // The zip body is fully written and its stream closed before the response is read.
            prepareZipRequest(localizador, pkcs10, httpConn.getOutputStream());

            httpConn.connect();

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            IOUtils.copy(httpConn.getInputStream(), bOut);

            // Decodes with the platform default charset.
            String response = bOut.toString();

            log.info("respuesta de " + certReqURL + ": " + response);
            log.debug(response);

            // Any reply other than exactly "<OK/>", including one with surrounding whitespace,
            // counts as failure but still records request info.
            ok = response.equals("<OK/>");

            if(!ok) {
                log.info("error activando solicitud: " + response);
            }

            result.setCertRequestInfoResult(new CertRequestInfoImpl(url, localizador, response,
                    subject.toString()));
            result.setSuccess(ok);

            log.info("solicitud {} activada OK", localizador);
        } catch(Exception e) {
            throw new SendCSRError(e);
        }
    }

    private void prepareZipRequest(String localizador, byte[] pkcs10, OutputStream out)
            throws IOException, FileNotFoundException {
        // Entry names embed the locator: for locator ABC they are RequestABC.req and
        // XMLSolicitante1ABC.xml.
        try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
            // pkcs10
            ZipEntry zipEntry = new ZipEntry("Request" + localizador + ".req");

            zipOut.putNextEntry(zipEntry);
            zipOut.write(pkcs10);

            // xml
            zipEntry = new ZipEntry("XMLSolicitante1" + localizador + ".xml");

            zipOut.putNextEntry(zipEntry);

            // Copies the signed XML file contents as the second entry.
            try (FileInputStream fInput = new FileInputStream(arSignedFilePath)) {
                IOUtils.copy(fInput, zipOut);
            }

            zipOut.finish();
        }
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setCertReqURL(String certReqURL) {
        this.certReqURL = certReqURL;
    }

    public String getCertReqURL() {
        return certReqURL;
    }
}
