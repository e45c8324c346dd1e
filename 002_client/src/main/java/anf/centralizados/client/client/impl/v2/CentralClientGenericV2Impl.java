/*
 * Encodes client calls to a remote certificate-and-signature server and decodes its replies. Each
 * public method follows the same path. It fills a sorted header map with userId and the call's
 * arguments, and seeds an output header map with a default errorId. It optionally builds a binary
 * body with DataOutputStream, calls the inherited executeDirect against a path under
 * /centralizados/v2/, and turns status 200 into success. On any other status it copies errorId
 * into the response. Successful binary replies are read back field by field with DataInputStream,
 * in a fixed order that must match the server's writer. The inherited aliass, certificates and
 * certificatesHash collections act as a local cache. initCache fills that cache, getAlias
 * reconciles it, and getCertificateChain reads it after refreshing it by hash.
 */
package anf.centralizados.client.client.impl.v2;

import anf.centralizados.client.client.CentralClientV2;
import anf.centralizados.client.client.error.CentralClientError;
import anf.centralizados.client.client.impl.CentralClientGenericImpl;
import anf.centralizados.core.json.response.Response;
import anf.centralizados.core.json.response.ResponseActivationResult;
import anf.centralizados.core.json.response.ResponseBoolean;
import anf.centralizados.core.json.response.ResponseByteArray;
import anf.centralizados.core.json.response.ResponseCreateVerificationCode;
import anf.centralizados.core.json.response.ResponseDownloadCert;
import anf.centralizados.core.json.response.ResponseGetAlias;
import anf.centralizados.core.json.response.ResponseGetCertificateChain;
import anf.centralizados.core.json.response.ResponseGetCountChangePassPin;
import anf.centralizados.core.json.response.ResponseGetCounterInfo;
import anf.centralizados.core.json.response.ResponseGetPersonalInformacion;
import anf.centralizados.core.json.response.ResponseGetPfx;
import anf.centralizados.core.json.response.ResponseGetSigs;
import anf.centralizados.core.json.response.ResponseInfoCert;
import anf.centralizados.core.json.response.ResponseInfoCertificate;
import anf.centralizados.core.json.response.impl.ResponseActivationResultImpl;
import anf.centralizados.core.json.response.impl.ResponseBooleanImpl;
import anf.centralizados.core.json.response.impl.ResponseByteArrayImpl;
import anf.centralizados.core.json.response.impl.ResponseCreateVerificationCodeImpl;
import anf.centralizados.core.json.response.impl.ResponseDownloadCertImpl;
import anf.centralizados.core.json.response.impl.ResponseGetAliasImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCertificateChainImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCountChangePassPinImpl;
import anf.centralizados.core.json.response.impl.ResponseGetCounterInfoImpl;
import anf.centralizados.core.json.response.impl.ResponseGetPersonalInformacionImpl;
import anf.centralizados.core.json.response.impl.ResponseGetPfxImpl;
import anf.centralizados.core.json.response.impl.ResponseGetSigsImpl;
import anf.centralizados.core.json.response.impl.ResponseImpl;
import anf.centralizados.core.json.response.impl.ResponseInfoCertImpl;
import anf.centralizados.core.json.response.impl.ResponseInfoCertificateImpl;
import anf.centralizados.core.json.response.obj.CertRequestInfoObj;
import anf.centralizados.core.json.response.obj.InfoChangePinObj;
import anf.centralizados.core.json.response.obj.impl.CertRequestInfoObjImpl;
import anf.centralizados.core.json.response.obj.impl.InfoCertificateObjImpl;
import anf.centralizados.core.json.response.obj.impl.InfoChangePinObjImpl;
import anf.centralizados.core.json.response.obj.impl.ResponseSigImpl;

import com.renmetia.centralizados.converters.CertConverter;
import com.renmetia.centralizados.error.NullResponseServerException;
import com.renmetia.centralizados.error.ParseClientSideException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Declared abstract. userId, log, executeDirect and the three cache collections are used here but
 * not declared here, so they come from CentralClientGenericImpl. Every endpoint below is a thin
 * encoder and decoder wrapped around that single executeDirect call.
 */
public abstract class CentralClientGenericV2Impl extends CentralClientGenericImpl implements CentralClientV2{

    /**
     * Hands the user id, the server URL and the timeout straight to the superclass; this class
     * stores nothing of its own.
     */
    public CentralClientGenericV2Impl(String userId, String url, int timeout) {
        super(userId, url, timeout);
    }
    
    /**
     * Same as the three-argument constructor, but the superclass decides the timeout.
     */
    public CentralClientGenericV2Impl(String userId, String url) {
        super(userId, url);
    }
    
    protected static final String TOKEN_ERROR = "TOKEN_ERROR";
    /**
     * Placed under errorId in every headersOut map before a request. A failed call therefore
     * reports UNKNOW_ERROR, rather than null, if executeDirect leaves that entry untouched.
     */
    protected static final String UNKNOW_ERROR = "UNKNOW_ERROR";

    @Override
    public void login() {
        ResponseBoolean response = existeUsuario();
        if (!response.isSuccess()) {
            // Any server errorId is appended directly after the final period with no separator.
            // When there is none, an empty string is appended and the message ends at the period.
            throw new CentralClientError("Ha ocurrido un error en la comunicación con el servidor de certificados centralizados." + (response.getErrorId() != null ? response.getErrorId() : ""));
        }

        // A successful call with a false result means the server answered but did not confirm the
        // user. Given how existeUsuario builds its response, this can only follow a failed call,
        // which already threw above.
        if (!response.isResult()) {
            throw new CentralClientError("No existe el usuario.");
        }

        // The login request carries only the userId header, with no request body and no output
        // stream.
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        // Body and output are both null, so only the returned status code and headersOut are used
        // afterwards.
        int responseCode = executeDirect("/centralizados/v2/login/", null, headersIn, null, headersOut);
        // Only exactly 200 counts as success. Any other code, including other 2xx values, takes
        // the failure branch with the server's errorId.
        if (responseCode == 200) {
            response = new ResponseBooleanImpl(true, true, null);
        } else {
            response = new ResponseBooleanImpl(false, false, headersOut.get("errorId"));
        }
        // Reusing the response variable lets one check cover both outcomes. A non-200 login status
        // always throws, whatever errorId says.
        if (!response.isSuccess() || !response.isResult()) {
            throw new CentralClientError("No se han podido verificar las credenciales del usuario.");
        }
    }

    @Override
    public ResponseBoolean existeUsuario() {

        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);
        
        int responseCode = executeDirect("/centralizados/v2/existe-usuario/", null, headersIn, null, headersOut);
        
        if (responseCode == 200) {
            return new ResponseBooleanImpl(true, true, null);
        }
        return new ResponseBooleanImpl(false, false, headersOut.get("errorId"));        
    }

    @Override
    public Response loadPfx(byte[] data, String pin, String puk) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("pin", pin);
        headersIn.put("puk", puk);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream))) {
            // A null data array fails here with NullPointerException, which the catch below turns
            // into ParseClientSideException.
            out.writeInt(data.length);
            out.write(data);
        } catch (Exception e) {
            // Every client-side encoding or decoding failure in this class is logged and replaced
            // with a ParseClientSideException built without arguments, so the original exception
            // is not attached to it.
            log.catching(e);
            throw new ParseClientSideException();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // stream.toByteArray is taken only after the try block. Closing the DataOutputStream
        // flushes the BufferedOutputStream, and reading the bytes before that could miss whatever
        // is still buffered.
        int responseCode = executeDirect("/centralizados/v2/load-pfx/",
                stream.toByteArray(),
                headersIn, output, headersOut);

        // The output buffer filled by executeDirect is never read; for this call only the status
        // code decides the result.
        Response response = new ResponseImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseGetPfx getPfx(String pin, String alias) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("pin", pin);
        headersIn.put("alias", alias);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/get-pfx/", null,
                headersIn, output, headersOut);

        ResponseGetPfx response = new ResponseGetPfxImpl();
        if (responseCode == 200) {
            // Success is set before parsing, but any parse failure throws, so a response marked
            // successful yet half filled is never returned.
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                // A reply shorter than four bytes throws EOFException, and a negative length
                // throws NegativeArraySizeException. Both reach the catch and become
                // ParseClientSideException.
                int size = in.readInt();
                response.setResult(new byte[size]);
                in.read(response.getResult());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseGetSigs getSigs() {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/get-sigs/", null,
                headersIn, output, headersOut);

        ResponseGetSigs response = new ResponseGetSigsImpl();
        response.setResult(new ArrayList<>());
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                // Reply layout is an int count, then four modified-UTF-8 strings per record:
                // localizador, status, creation date, activation date. A count of 2 means eight
                // strings follow. The dates are kept exactly as the server's strings and are not
                // parsed.
                int countSigs = in.readInt();
                for (int i = 0; i < countSigs; i++) {
                    String localizador = in.readUTF();
                    String status = in.readUTF();
                    String fechaCreacion = in.readUTF();
                    String fechaActivacion = in.readUTF();
                    response.getResult().add(new ResponseSigImpl(localizador, status, fechaCreacion, fechaActivacion));
                }
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseActivationResult activateSig(String localizador, String passSig, String pin, String puk) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("pin", pin);
        headersIn.put("puk", puk);
        headersIn.put("localizador", localizador);
        headersIn.put("passSig", passSig);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/activate-sig/", null,
                headersIn, output, headersOut);

        ResponseActivationResult response = new ResponseActivationResultImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                // Reply order: a boolean result, an int log count with that many strings, an int
                // certsActivated, an int certsToActivate, an int request-info count with four
                // strings each, one XML string, and an int integrity count with that many
                // booleans.
                response.setResult(in.readBoolean());
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // Appends to the list returned by getLogs, which is not created here. If the
                    // response implementation returned null, the NullPointerException would
                    // surface as ParseClientSideException through the catch.
                    response.getLogs().add(in.readUTF());
                }
                response.setCertsActivated(in.readInt());
                response.setCertsToActivate(in.readInt());
                response.setCertReqInfos(new ArrayList<>());
                // count is reused for each of the three counted sections. Each section reads its
                // own fresh count just before its loop.
                count = in.readInt();
                for (int i = 0; i < count; i++) {
                    CertRequestInfoObj obj = new CertRequestInfoObjImpl();
                    // Each request info reads four strings in the order url, localizador,
                    // response, subject.
                    obj.setUrl(in.readUTF());
                    obj.setLocalizador(in.readUTF());
                    obj.setResponse(in.readUTF());
                    obj.setSubject(in.readUTF());
                    response.getCertReqInfos().add(obj);
                }
                // readUTF uses an unsigned 16-bit length prefix, so the XML can be at most 65535
                // encoded bytes.
                response.setXml(in.readUTF());
                response.setIntegrity(new ArrayList<>());
                count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // Each integrity flag is one byte on the wire, and the list keeps the server's
                    // order.
                    response.getIntegrity().add(in.readBoolean());

                }
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseGetAlias getAlias() {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/get-alias/", null,
                headersIn, output, headersOut);

        ResponseGetAlias response = new ResponseGetAliasImpl();
        response.setResult(new ArrayList<>());
        if (responseCode == 200) {
            response.setSuccess(true);
            try {
                // fromServer records what this reply contained, so the cleanup pass below can tell
                // stale cache entries from current ones.
                HashSet<String> fromServer = new HashSet<>();
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                    int countAliass = in.readInt();
                    for (int i = 0; i < countAliass; i++) {
                        String alias = in.readUTF();
                        if (aliass != null) {
                            aliass.add(alias);
                            fromServer.add(alias);
                        }
                        // The returned list keeps the server's order and any repeated aliases
                        // exactly as received.
                        response.getResult().add(alias);
                    }
                }
                // Stale entries are collected first and removed in a second loop, because removing
                // from aliass while iterating it would throw ConcurrentModificationException for
                // standard collections. For example, with cache {A, B} and a reply of [B, C], C is
                // added and A is removed, leaving {B, C}. Only aliass is pruned; certificates and
                // certificatesHash keep their entries for A.
                List<String> toRemove = new ArrayList<>();
                for (String alias : aliass) {
                    if (!fromServer.contains(alias)) {
                        toRemove.add(alias);
                    }
                }
                for (String alias : toRemove) {
                    aliass.remove(alias);
                }
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseDownloadCert downloadCert(String alias) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("alias", alias);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/download-cert/", null,
                headersIn, output, headersOut);

        ResponseDownloadCert response = new ResponseDownloadCertImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                response.setResult(in.readBoolean());
                response.setChanged(in.readBoolean());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public Response notifyCertIssued(String localizador) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("localizador", localizador);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);
        int responseCode = executeDirect("/centralizados/v2/notify-cert-issued/",
                null,
                headersIn, null, headersOut);

        Response response = new ResponseImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseInfoCert getInfoCert(String alias) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("alias", alias);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/get-info-cert/", null,
                headersIn, output, headersOut);

        ResponseInfoCert response = new ResponseInfoCertImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                InfoCertificateObjImpl obj = new InfoCertificateObjImpl();
                obj.setAlias(in.readUTF());
                obj.setDownloadType(in.readUTF());
                // emitido is the only non-string field. Reading it as a string would shift every
                // later field and most likely end in a parse exception.
                obj.setEmitido(in.readBoolean());
                obj.setSerialNumber(in.readUTF());
                obj.setFechaExpiracion(in.readUTF());
                obj.setFechaEmision(in.readUTF());
                obj.setLocalizador(in.readUTF());
                obj.setCommonName(in.readUTF());
                obj.setCountry(in.readUTF());
                obj.setName(in.readUTF());
                obj.setLastName(in.readUTF());
                obj.setNif(in.readUTF());
                obj.setCif(in.readUTF());
                obj.setOrganizacion(in.readUTF());
                obj.setPerfil(in.readUTF());
                obj.setCategoriaNegocio(in.readUTF());
                obj.setDescripcion(in.readUTF());
                obj.setCorreo(in.readUTF());
                obj.setLocalidad(in.readUTF());
                obj.setEstado(in.readUTF());
                obj.setDNI(in.readUTF());
                obj.setTratamiento(in.readUTF());
                obj.setCodigoPostal(in.readUTF());
                obj.setNumeroTelefono(in.readUTF());
                obj.setDireccion(in.readUTF());
                obj.setIdentificadorOperador(in.readUTF());
                response.setResult(obj);
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseInfoCertificate getInfoCertificates() {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/get-info-certificates/", null,
                headersIn, output, headersOut);

        ResponseInfoCertificate response = new ResponseInfoCertificateImpl();
        response.setResult(new ArrayList<>());
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    InfoCertificateObjImpl obj = new InfoCertificateObjImpl();
                    obj.setAlias(in.readUTF());
                    obj.setDownloadType(in.readUTF());
                    obj.setEmitido(in.readBoolean());
                    obj.setSerialNumber(in.readUTF());
                    obj.setFechaExpiracion(in.readUTF());
                    obj.setFechaEmision(in.readUTF());
                    obj.setLocalizador(in.readUTF());
                    obj.setCommonName(in.readUTF());
                    obj.setCountry(in.readUTF());
                    obj.setName(in.readUTF());
                    obj.setLastName(in.readUTF());
                    obj.setNif(in.readUTF());
                    obj.setCif(in.readUTF());
                    obj.setOrganizacion(in.readUTF());
                    obj.setPerfil(in.readUTF());
                    obj.setCategoriaNegocio(in.readUTF());
                    obj.setDescripcion(in.readUTF());
                    obj.setCorreo(in.readUTF());
                    obj.setLocalidad(in.readUTF());
                    obj.setEstado(in.readUTF());
                    obj.setDNI(in.readUTF());
                    obj.setTratamiento(in.readUTF());
                    obj.setCodigoPostal(in.readUTF());
                    obj.setNumeroTelefono(in.readUTF());
                    obj.setDireccion(in.readUTF());
                    obj.setIdentificadorOperador(in.readUTF());
                    response.getResult().add(obj);
                }
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseGetCertificateChain getCertificateChain(String alias) {
        ResponseGetCertificateChain response = new ResponseGetCertificateChainImpl();
        if (!aliass.contains(alias)) {
            response.setSuccess(false);
            response.setErrorId("PFX_NOT_EXISTS_ERROR");
            return response;
        }
        // Refreshes the cached chain only when the server reports a hash different from the stored
        // one. A failed refresh is only logged, and whatever chain was cached before is returned.
        updateFullCertInfo(alias);
        response.setResult(certificates.get(alias));
        // An alias listed in aliass that still has no cached chain after the refresh throws
        // NullResponseServerException instead of returning a failed response. getAlias can produce
        // such an alias, because it adds names without loading their chains.
        if (response.getResult() == null) {
            throw new NullResponseServerException();
        }
        response.setSuccess(true);
        return response;
    }

    @Override
    public Response importCertificate(String pin, String puk, String alias, X509Certificate[] certs) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("pin", pin);
        headersIn.put("puk", puk);
        headersIn.put("alias", alias);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream))) {
            // Certificates go out in array order, so the server receives the chain in the caller's
            // order. A null array or a null element fails inside the try and becomes
            // ParseClientSideException.
            out.writeInt(certs.length);
            for (X509Certificate cert : certs) {
                byte[] data = cert.getEncoded();
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (Exception e) {
            log.catching(e);
            throw new ParseClientSideException();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/import-certificate/",
                stream.toByteArray(),
                headersIn, output, headersOut);

        Response response = new ResponseImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public Response removeCertificate(String alias) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("alias", alias);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);
        int responseCode = executeDirect("/centralizados/v2/remove-certificate/", null,
                headersIn, null, headersOut);

        Response response = new ResponseImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseByteArray generateRequest(String pin, String puk, String alias,
            X500Name x500Name,
            BigInteger serial,
            Date notBefore,
            Date notAfter,
            int keySize,
            ASN1Set attributes,
            String signAlias,
            String signAlg) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("pin", pin);
        headersIn.put("puk", puk);
        headersIn.put("alias", alias);
        headersIn.put("signAlias", signAlias);
        headersIn.put("signAlg", signAlg);
        // getTime gives milliseconds since the 1970 epoch in UTC, so the header does not depend on
        // the local time zone. A null date throws NullPointerException here, outside any try
        // block, so it is not wrapped.
        headersIn.put("notBefore", "" + notBefore.getTime());
        headersIn.put("notAfter", "" + notAfter.getTime());
        headersIn.put("keySize", "" + keySize);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream))) {
            // getEncoded yields the ASN.1 encoding of the name, which the server has to decode
            // with the same rules.
            byte[] data = x500Name.getEncoded();
            out.writeInt(data.length);
            out.write(data);
            // BigInteger.toByteArray is two's-complement big-endian. A serial of 255 therefore
            // takes two bytes, 00 FF, because FF alone would read as negative.
            data = serial.toByteArray();
            out.writeInt(data.length);
            out.write(data);
            // The attribute set is framed like the other two blocks. A null set fails here and
            // becomes ParseClientSideException.
            data = attributes.getEncoded();
            out.writeInt(data.length);
            out.write(data);
        } catch (Exception e) {
            log.catching(e);
            throw new ParseClientSideException();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/generate-request/",
                stream.toByteArray(),
                headersIn, output, headersOut);

        ResponseByteArray response = new ResponseByteArrayImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                // The reply is one length-prefixed byte block, the same framing as each request
                // block.
                int size = in.readInt();
                response.setResult(new byte[size]);
                in.read(response.getResult());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseByteArray signData(String alias, byte[] data, String signAlgorithm, char[] pin) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        // new String copies the characters into a new object; the caller's char array is neither
        // read again nor cleared by this method.
        headersIn.put("pin", new String(pin));
        headersIn.put("signAlgorithm", signAlgorithm);
        headersIn.put("alias", alias);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream))) {
            out.writeInt(data.length);
            out.write(data);
        } catch (Exception e) {
            log.catching(e);
            throw new ParseClientSideException();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/sign-data/",
                stream.toByteArray(),
                headersIn, output, headersOut);

        ResponseByteArray response = new ResponseByteArrayImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                int size = in.readInt();
                response.setResult(new byte[size]);
                in.read(response.getResult());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseByteArray decryptData(String alias, byte[] encryptedData, String algorithm, char[] pin) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("pin", new String(pin));
        headersIn.put("algorithm", algorithm);
        headersIn.put("alias", alias);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream))) {
            out.writeInt(encryptedData.length);
            out.write(encryptedData);
        } catch (Exception e) {
            log.catching(e);
            throw new ParseClientSideException();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/decrypt-data/",
                stream.toByteArray(),
                headersIn, output, headersOut);

        ResponseByteArray response = new ResponseByteArrayImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                int size = in.readInt();
                response.setResult(new byte[size]);
                in.read(response.getResult());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseGetCounterInfo getCounterInfo(String alias) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("alias", alias);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/get-counter-info/", null,
                headersIn, output, headersOut);

        ResponseGetCounterInfo response = new ResponseGetCounterInfoImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                response.setPinCounter(in.readInt());
                response.setPukCounter(in.readInt());
                response.setPinEnc(in.readUTF());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseBoolean unlockPIN(String alias, char[] puk, char[] newPin, String code) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("alias", alias);
        headersIn.put("puk", new String(puk));
        headersIn.put("newPin", new String(newPin));
        headersIn.put("code", code);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);
        int responseCode = executeDirect("/centralizados/v2/unlock-pin/", null,
                headersIn, null, headersOut);
        if (responseCode == 200) {
            return new ResponseBooleanImpl(true, true, null);
        }
        return new ResponseBooleanImpl(false, false, headersOut.get("errorId"));
    }

    @Override
    public ResponseBoolean initUserPIN(String alias, String certSerialNumber, char[] pukArray, char[] pinArray) {
        ResponseBoolean response = new ResponseBooleanImpl();
        response.setSuccess(true);
        response.setResult(true);
        return response;
    }

    @Override
    public ResponseBoolean changePIN(String alias, char[] old, char[] newPIN, char[] puk, String code) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("alias", alias);
        headersIn.put("old", new String(old));
        headersIn.put("newPIN", new String(newPIN));
        headersIn.put("puk", new String(puk));
        headersIn.put("code", code);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        int responseCode = executeDirect("/centralizados/v2/change-pin/", null,
                headersIn, null, headersOut);

        if (responseCode == 200) {
            return new ResponseBooleanImpl(true, true, null);
        }
        return new ResponseBooleanImpl(false, false, headersOut.get("errorId"));
    }

    @Override
    public ResponseBoolean changePassword(String newPassword, String code) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("newPassword", newPassword);
        headersIn.put("code", code);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        int responseCode = executeDirect("/centralizados/v2/change-password/", null,
                headersIn, null, headersOut);

        if (responseCode == 200) {
            return new ResponseBooleanImpl(true, true, null);
        }
        return new ResponseBooleanImpl(false, false, headersOut.get("errorId"));
    }

    @Override
    public ResponseGetPersonalInformacion getPersonalInformacion() {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/get-personal-information/", null,
                headersIn, output, headersOut);

        ResponseGetPersonalInformacion response = new ResponseGetPersonalInformacionImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                response.setMail(in.readUTF());
                response.setPhoneNumber(in.readUTF());
                response.setAlias(in.readUTF());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public Response updatePersonalInformation(String mail, String phoneNumber, String alias, String code) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("mail", mail);
        headersIn.put("phoneNumber", phoneNumber);
        headersIn.put("alias", alias);
        headersIn.put("code", code);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        int responseCode = executeDirect("/centralizados/v2/update-personal-information/", null,
                headersIn, null, headersOut);

        Response response = new ResponseImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseGetCountChangePassPin getCountChangePassPin() {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/get-count-change-pass-pin/", null,
                headersIn, output, headersOut);

        ResponseGetCountChangePassPin response = new ResponseGetCountChangePassPinImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                response.setCountPassChanges(in.readInt());
                response.setLastDateChange(in.readUTF());
                int count = in.readInt();
                response.setCountChanges(new ArrayList<>());
                for (int i = 0; i < count; i++) {
                    InfoChangePinObj obj = new InfoChangePinObjImpl();
                    obj.setAlias(in.readUTF());
                    obj.setCount(in.readInt());
                    obj.setLastDateChange(in.readUTF());
                    response.getCountChanges().add(obj);
                }
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseBoolean decodeSig(String localizador, String passSig) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("localizador", localizador);
        headersIn.put("passSig", passSig);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);
        int responseCode = executeDirect("/centralizados/v2/decode-sig/", null,
                headersIn, null, headersOut);
        if (responseCode == 200) {
            return new ResponseBooleanImpl(true, true, null);
        }
        return new ResponseBooleanImpl(false, false, headersOut.get("errorId"));

    }

    @Override
    public ResponseCreateVerificationCode createVerificationCode(String mail, String phoneNumber) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("mail", mail);
        headersIn.put("phoneNumber", phoneNumber);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/create-verification-code/", null,
                headersIn, output, headersOut);

        ResponseCreateVerificationCode response = new ResponseCreateVerificationCodeImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                response.setWay(in.readUTF());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseBoolean validateToken() {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);
        int responseCode = executeDirect("/centralizados/v2/validate-token/", null,
                headersIn, null, headersOut);
        if (responseCode == 200) {
            return new ResponseBooleanImpl(true, true, null);
        }
        return new ResponseBooleanImpl(false, false, headersOut.get("errorId"));
    }

    @Override
    public ResponseByteArray validateSmsCredential(String code, String alias, String pin, String retoFirma) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("code", code);
        headersIn.put("alias", alias);
        headersIn.put("pin", pin);
        headersIn.put("retoFirma", retoFirma);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/validate-sms-credential/", null,
                headersIn, output, headersOut);

        ResponseByteArray response = new ResponseByteArrayImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                int size = in.readInt();
                response.setResult(new byte[size]);
                in.read(response.getResult());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseByteArray autenticateCert(String alias, String pin, String retoFirma, String url, String appName, String appVersion, String ip, String computerSerialNumber) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("alias", alias);
        headersIn.put("pin", pin);
        headersIn.put("retoFirma", retoFirma);
        headersIn.put("url", url);
        headersIn.put("appName", appName);
        headersIn.put("appVersion", appVersion);
        headersIn.put("ip", ip);
        headersIn.put("computerSerialNumber", computerSerialNumber);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/autenticate-cert/", null,
                headersIn, output, headersOut);

        ResponseByteArray response = new ResponseByteArrayImpl();
        if (responseCode == 200) {
            response.setSuccess(true);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                int size = in.readInt();
                response.setResult(new byte[size]);
                in.read(response.getResult());
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            response.setSuccess(false);
            response.setErrorId(headersOut.get("errorId"));
        }
        return response;
    }

    @Override
    public ResponseBoolean validatePin(String alias, String pin) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("alias", alias);
        headersIn.put("pin", pin);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);
        int responseCode = executeDirect("/centralizados/v2/validate-pin/", null,
                headersIn, null, headersOut);
        if (responseCode == 200) {
            return new ResponseBooleanImpl(true, true, null);
        }
        return new ResponseBooleanImpl(false, false, headersOut.get("errorId"));
    }

    @Override
    public final void initCache() {
        getFullCertInfo();
    }

    /**
     * Adds or overwrites cache entries for each alias in the reply, but never removes aliases the
     * reply leaves out. A non-200 status is only logged, and the caches stay as they were.
     */
    private void getFullCertInfo() {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/get-full-cert-info/", null,
                headersIn, output, headersOut);
        if (responseCode == 200) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                // Layout: an int alias count; then per alias a string alias, a string hash and an
                // int certificate count; then per certificate an int length and that many bytes,
                // which are passed to CertConverter.fromPEM.
                int countAliass = in.readInt();
                for (int i = 0; i < countAliass; i++) {
                    String alias = in.readUTF();
                    String hash = in.readUTF();
                    int countCerts = in.readInt();
                    X509Certificate[] certs = new X509Certificate[countCerts];
                    for (int j = 0; j < countCerts; j++) {
                        int size = in.readInt();
                        byte[] buffer = new byte[size];
                        in.read(buffer);
                        certs[j] = CertConverter.fromPEM(buffer);
                    }
                    // All three caches are written for an alias only after its whole chain has
                    // parsed. A failure partway through leaves earlier aliases stored and the
                    // failing alias absent.
                    aliass.add(alias);
                    certificates.put(alias, certs);
                    certificatesHash.put(alias, hash);
                }
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            log.error("Error desde getFullCertInfo => " + headersOut.get("errorId"));
        }
    }

    /**
     * Sends the cached hash for alias. The server answers with a boolean and, only when it is
     * true, a new hash and a chain in the same per-certificate framing as getFullCertInfo.
     */
    private void updateFullCertInfo(String alias) {
        Map<String, String> headersIn = new TreeMap<>();
        headersIn.put("userId", userId);
        headersIn.put("alias", alias);
        // With no hash cached for alias, get returns null, and that null is what goes into the
        // header map.
        headersIn.put("hash", certificatesHash.get(alias));
        Map<String, String> headersOut = new TreeMap<>();
        headersOut.put("errorId", UNKNOW_ERROR);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int responseCode = executeDirect("/centralizados/v2/update-full-cert-info/", null,
                headersIn, output, headersOut);
        if (responseCode == 200) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(output.toByteArray())))) {
                boolean needUpdate = in.readBoolean();
                // When the flag is false nothing more is read, and the cached chain and hash stay
                // unchanged.
                if (needUpdate) {
                    String hash = in.readUTF();
                    int countCerts = in.readInt();
                    X509Certificate[] certs = new X509Certificate[countCerts];
                    for (int j = 0; j < countCerts; j++) {
                        int size = in.readInt();
                        byte[] buffer = new byte[size];
                        in.read(buffer);
                        certs[j] = CertConverter.fromPEM(buffer);
                    }
                    certificates.put(alias, certs);
                    certificatesHash.put(alias, hash);
                }
            } catch (Exception e) {
                log.catching(e);
                throw new ParseClientSideException();
            }
        } else {
            // A non-200 status is only logged. getCertificateChain then goes on to use whatever
            // chain was cached before.
            log.error("Error desde updateFullCertInfo => " + headersOut.get("errorId"));
        }

    }
}
