/*
 * Validates and unpacks multipart MIME signature files (the AR format), where one part holds the
 * signed content and further parts hold CMS signatures or timestamps. MIMEHandler splits the file.
 * verifySignatures(File) turns each signature part into an SMIMESignatureResult, preferring a full
 * DSS validation with the content part as detached data and falling back to a result built from
 * the raw CMS. isARSignature only checks that a part parses, and the getSignedContent overloads
 * copy the content part out. Each method that opens a MIMEHandler closes it in a finally block.
 */
package com.renmetia.cryptotoken.sign.validation.validator.impl;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.validation.VerificationResult;
import com.renmetia.cryptotoken.sign.validation.result.CadesSignatureResult;
import com.renmetia.cryptotoken.sign.validation.result.SMIMESignatureResult;
import com.renmetia.cryptotoken.sign.validation.smime.MIMEHandler;
import com.renmetia.cryptotoken.sign.validation.validator.SMimeValidator;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;
import com.renmetia.cryptotoken.utils.AdditionalSignatureInformation;
import com.renmetia.cryptotoken.utils.CMSUtils;
import com.sun.mail.util.BASE64DecoderStream;

import eu.europa.esig.dss.enumerations.ValidationLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.util.StoreException;
import org.jvnet.mimepull.MIMEPart;

public class SMIMEValidatorImpl extends CadesValidatorImpl implements SMimeValidator {

	private static final Logger log = Logger.getLogger(SMIMEValidatorImpl.class);

	/**
	 * Read only by the DataSource-based getSignedContent, where a non-null value sends 7bit
	 * content through getSignedContentOldCades.
	 */
	private File signedFile;
	
	public SMIMEValidatorImpl(ANFCertificateVerifier verifier) {
		super(verifier);
	}

	public SMIMEValidatorImpl(ANFCertificateVerifier verifier,SignedDocumentValidator validator) {
		super(verifier, validator);
	}

	@Override
	public VerificationResult verifySignatures(File file) throws IOException{
		VerificationResult verificationResult=new VerificationResult();
		try {
			MIMEHandler handler=new MIMEHandler(file);
			try {
				if(handler.getSignatures()!=null && !handler.getSignatures().isEmpty()){
					String fname=handler.getFileName();
					if(fname==null) {
						fname=file.getName();
					}
					File contentFile = handler.getContentFile();
					// One CMSProcessableFile over the content part is shared by every signature,
					// because all signature parts in the message sign that same content.
					CMSProcessable cmsProcessableFile = new CMSProcessableFile(contentFile);
					//Recorremos las firmas encontradas
					int signatureCounter=1;
					for(int f=0;f<handler.getSignatures().size();f++){
						//Sacamos un MimeBodyPart que contenga la firma actual
						try{
							MimeBodyPart firma=MIMEHandler.convertToBodyPart(handler.getSignatures().get(f));
							//Información adicional tomada de la descripción de la firma
							AdditionalSignatureInformation aditionalInfo=getAditionalInfo(firma);
							String id="";
							//Identificamos la firma por su número y descripción
							id=signatureCounter++ +": "+firma.getDescription();
							//Recuperamos el CMS
							InputStream stream=(BASE64DecoderStream) firma.getContent();
							extractCadesResult(fname, verificationResult,cmsProcessableFile, aditionalInfo, id, stream);
						}catch(Throwable e){
							log.error(e);
						}
					}
				}
			}finally{
				handler.close();
			}
		} catch (Throwable e) {
			log.error(e);
		}
		return verificationResult;
	}

	/**
	 * Parses the part's Content-Description; isTSP uses the same parsing to decide whether a part
	 * is a timestamp.
	 */
	public AdditionalSignatureInformation getAditionalInfo(MimeBodyPart firma) throws MessagingException{
		return new AdditionalSignatureInformation(firma.getDescription());
	}
	
	/**
	 * Only CMSSignedData and CMSTimeStampedData produce a result; a null or any other object from
	 * extractCMS adds nothing to cvr.
	 */
	private void extractCadesResult(String sourceFileName, VerificationResult cvr, CMSProcessable cmsProcessableFile, AdditionalSignatureInformation aditionalInfo, String id, InputStream stream)
			throws IOException, MessagingException, CMSException {
		SMIMESignatureResult res=null;
		Object data=CMSUtils.extractCMS(cmsProcessableFile,stream);
		if(data!=null){
			if(data instanceof CMSSignedData){
				CMSSignedData cms=(CMSSignedData)data;
				try{
					//validando la firma
					DSSDocument document=new InMemoryDocument(cms.getEncoded());
					SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(document);
					validator.setCertificateVerifier(verifier);
					validator.setEnableEtsiValidationReport(true);
					validator.setValidationLevel(ValidationLevel.ARCHIVAL_DATA);
					// The cast holds because a CMSProcessableFile returns its File as content.
					validator.setDetachedContents(Arrays.asList(new FileDocument((File) cmsProcessableFile.getContent())));
					Reports reports = validator.validateDocument(validationPolicy);
					List<AdvancedSignature> signatures = validator.getSignatures();
					if(!signatures.isEmpty()) {
						DefaultAdvancedSignature sign=(DefaultAdvancedSignature) signatures.get(0);
						res=new SMIMESignatureResult(verifier,sourceFileName, reports,sign,isOCSPValidation());
					}
				}catch(Exception e){
					log.error(e);
				}
				// This branch runs when DSS throws or finds no signature. The result is then built
				// from the raw CMS with the part's id and extra information, so the signature
				// still shows up in the output.
				if(res==null) {
					res=new SMIMESignatureResult(id, cms, aditionalInfo, isOCSPValidation());
				}
			}else if(data instanceof CMSTimeStampedData){
				res=new SMIMESignatureResult(id, (CMSTimeStampedData)data, cmsProcessableFile, aditionalInfo, isOCSPValidation());
			}
		}
		if(res!=null){
			cvr.addSignatureResult(res);
		}
	}


	@Override
	public void verifySignatures(SignedDocumentValidator validator, VerificationResult pvr) {
		//no hacer nada
	}

	
	
	
	/**
	 * Determina si un archivo es una firma AR valida.
	 */
	@Override
	public boolean isARSignature(File file){
		try {
			MIMEHandler handler=new MIMEHandler(file);
			try{

				if(handler.getSignatures()!=null && !handler.getSignatures().isEmpty()){
					String fname=handler.getFileName();
					if(fname==null) {
						fname=file.getName();
					}
					File contentFile = handler.getContentFile();
					//Recorremos las firmas encontradas
					int signatureCounter=1;
					for(int f=0;f<handler.getSignatures().size();f++){
						//Sacamos un MimeBodyPart que contenga la firma actual
						try{
							MimeBodyPart firma=MIMEHandler.convertToBodyPart(handler.getSignatures().get(f));



							BASE64DecoderStream stream=(BASE64DecoderStream) firma.getContent();
							byte[] signed=IOUtils.toByteArray(stream);
							boolean tsp=isTSP(firma);

							String id="";
							id=signatureCounter++ +": "+firma.getDescription();

							CadesSignatureResult res=null;
							CMSProcessableFile cmsProcessableFile = new CMSProcessableFile(contentFile);
							boolean signOk=false;
							if(!tsp){
								//sino es un estampado de tiempo
								new CMSSignedData(cmsProcessableFile,signed);
								return signOk=true;
							}else{
								//es un estampado de tiempo,
								//pero hay otext(estampado de archivo original con estampado tiempo otos
								//son solo .tsd)
								try{
									//primero TSD
									new CMSTimeStampedData(signed);
									return signOk=true;
								}catch(Exception e){
									//si falla intentamos cualquer otra cosa
									new CMSSignedData(cmsProcessableFile,signed);
									signOk=true;
									System.out.println();
									return signOk;
								}
							}
						}catch(StoreException | CMSException e){
							log.error(e);
						}
					}
				}

			}finally{
				handler.close();
			}
		} catch (Throwable e) {
			log.error(e);
		}
		return false;
	}


	/**
	 * Tries the content part first: it is base64-decoded from the content file, falling back to
	 * the handler's content stream if anything fails. With no content part, the whole file is read
	 * as CMS, unwrapping time-stamped data first. Returns true only once something has been
	 * written; out is closed on every successful path.
	 */
	public static boolean getSignedContentOldCades(File file, OutputStream out){
		boolean done=false;
		try {
			MIMEHandler handler=new MIMEHandler(file);
			try{
				MIMEPart contentPart=handler.getContentPart();
				if(contentPart!=null){
					String fname=handler.getFileName();
					if(fname==null) {
						fname=file.getName();
					}


					File contentFile = handler.getContentFile();
					System.out.println("content file:"+contentFile.getCanonicalPath()+" exists: "+contentFile.exists()+" size:"+contentFile.length());
					try(FileInputStream in = new FileInputStream(contentFile)){
						BASE64DecoderStream decoder=new BASE64DecoderStream(in);
						IOUtils.copy(decoder,out);
						out.close();
						done=true;
					}catch(Exception e){
						BASE64DecoderStream decoder=new BASE64DecoderStream(handler.getContentStream());
						IOUtils.copy(decoder,out);
						out.close();
						done=true;
					}
				}
			}finally{
				handler.close();
			}
			if(!done){
				byte[] signed=IOUtils.toByteArray(new FileInputStream(file));
				CMSSignedData data=null;
				// A null here means the bytes are not time-stamped data, so they are parsed
				// directly as CMSSignedData.
				Object signedData=isTSP(signed);
				if(signedData!=null && signedData instanceof CMSTimeStampedData){
					CMSTimeStampedData tsdata=(CMSTimeStampedData)signedData;
					data=new CMSSignedData(tsdata.getContent());
				}else{
					data=new CMSSignedData(signed);
				}
				// Detached CMS has no signed content, so getSignedContent() is null here; the
				// resulting exception is logged and false is returned.
				Object contentObject=data.getSignedContent().getContent();
				if(contentObject instanceof byte[]){
					IOUtils.write((byte[])contentObject,out);
					out.close();
					done=true;
				}
			}

		} catch (Throwable e) {
			log.error(e);
		}
		return done;

	}


	/**
	 * Returns a CMSTimeStampedData when the bytes parse, and otherwise logs and returns null;
	 * callers tell the cases apart with instanceof. Only IOException is caught.
	 */
	public static Object isTSP(byte[] signed) throws MessagingException{
		try{
			CMSTimeStampedData tsd=new CMSTimeStampedData(signed);
			return tsd;
		}catch (IOException e) {
			log.error("this file is not TSP: NO CMSTimeStampedData: "+e.getMessage());
		}
		return null;
	}

	public boolean isTSP(MimeBodyPart firma) throws MessagingException{
		AdditionalSignatureInformation adinfo=getAditionalInfo(firma);
		// A part counts as a timestamp when its description yields a non-empty OCSP time value.
		boolean hasHora = !adinfo.getHoraOCSP().isEmpty();
		return hasHora;
	}

	/**
	 * Obtiene el contenido original de la firma, esto solo es
	 * válido si la firma es de tipo Attached
	 * @param file Archivo AR con la firma en su interior
	 * @return Un ByteArrayoutStream conteniendo el archivo original contenido en la firma
	 */
	@Override
	public ByteArrayOutputStream getSignedContent(File file){
		// On failure the buffer stays empty, so an empty result cannot be told apart from empty
		// signed content.
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		getSignedContent(file, out);
		return out;
	}

	public boolean getSignedContent(File file, OutputStream out){
		try {
			MIMEHandler handler=new MIMEHandler(file);
			// The private overload closes this handler in its finally block, even when writing
			// fails.
			return getSignedContent(handler,out);
		} catch (Throwable e) {
			log.error("no se pudo extraer el contenido original de la firma AR del archivo "+file,e);
		}
		return false;
	}

	private boolean getSignedContent(MIMEHandler handler, OutputStream out) throws IOException {

		try{
			// Files without signature parts write nothing and report false. Otherwise the method
			// returns true only for non-empty content, so a zero-length content part writes no
			// bytes and returns false.
			if(handler.getSignatures()==null || handler.getSignatures().isEmpty()) {
				return false;
			}
			byte[] signedContent = handler.getSignedContent();
			out.write(signedContent);
			return signedContent.length>0;
		}finally{
			handler.close();
		}
	}
	/**
	 * Both overloads parse the data as multipart and return the first body part's file name. They
	 * return null when there are fewer than two parts or when parsing fails.
	 */
	public String getSignedFileName(File file){
		DataSource ds=new FileDataSource(file);
		return getFileName(ds);
	}

	public String getSignedFileName(byte[] content){
		DataSource ds=new ByteArrayDataSource(content,"application/pkcs7-signature");
		return getFileName(ds);
	}



	/**
	 * Obtiene el contenido original de la firma, esto solo es
	 * válido si la firma es de tipo Attached
	 * @param content Contenido de una firma AR en bytes
	 * @return Un ByteArrayoutStream conteniendo el archivo original contenido en la firma
	 */
	@Override
	public ByteArrayOutputStream getSignedContent(byte[] content){
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// A null array returns an empty buffer. The random ".slc" name gives the in-memory handler
		// a unique file name.
		if(content!=null){
			try {
				MIMEHandler handler=new MIMEHandler(content,UUID.randomUUID().toString()+".slc");
				getSignedContent(handler, out);
			} catch (Throwable e) {
				log.error("no se pudo extraer el contenido original de la firma AR del contenido "+content.length,e);
			}
		}
		return out;
	}
	
	@Override
	public boolean getSignedContent(File file, File output) throws IOException {
		log.debug("extrayendo contenido firmado de "+file + " a " + output);
		// The output file is created or truncated before extraction, so a failed extraction leaves
		// it empty; try-with-resources closes the stream.
		try (FileOutputStream out = new FileOutputStream(output)) {
			return getSignedContent(file, out);					
		}
	}

	@Deprecated
	private boolean getSignedContent(DataSource ds, OutputStream out){

		try {
			MimeMultipart mp=new MimeMultipart(ds);
			if(mp.getCount()<2) {
				return false;
			}
			MimeBodyPart documento=(MimeBodyPart)mp.getBodyPart(0);
			byte[] content=null;
			String encoding = documento.getEncoding();
			if(encoding!=null && encoding.equalsIgnoreCase("base64") && documento.getContent() instanceof BASE64DecoderStream){		
				BASE64DecoderStream decoder=(BASE64DecoderStream)documento.getContent();
				content=IOUtils.toByteArray(decoder);
			} else if(encoding!=null && encoding.equalsIgnoreCase("base64") && documento.getContent() instanceof String) {
				content=((String)documento.getContent()).getBytes();				
			} else if (mp.getContentType()!=null && mp.getContentType().equals("application/octet-stream") && documento.getContent() instanceof String) {
				content=((String)documento.getContent()).getBytes();
				try {
					byte[] decoded=Base64.getMimeDecoder().decode(content);
					if(decoded !=null && decoded.length>0){
						content=decoded;
					}	
				}catch(Exception e) {
					
				}
			} else if("7bit".equals(encoding)) {
				// This branch writes through getSignedContentOldCades and leaves content null, so
				// this method then reports false.
				if(signedFile!=null) {
					getSignedContentOldCades(signedFile, out);
				}else {
					try {
						content=((String)documento.getContent()).getBytes();
						byte[] decoded=Base64.getMimeDecoder().decode(content);
						if(decoded !=null && decoded.length>0){
							content=decoded;
						}	
					}catch(Exception e) {
						log.warn("error decodificando el contenido",e);
					}
				}
			}
			if(content==null){
				return false;
			}else{
				out.write(content);
				return true;
			}

		} catch (MessagingException | IOException e) {
			log.error(e);
		}
		return false;
	}
	private static String getFileName(DataSource ds) {


		try {
			MimeMultipart mp=new MimeMultipart(ds);
			if(mp.getCount()<2) {
				return null;
			}		
			return mp.getBodyPart(0).getFileName();
		} catch (MessagingException e) {
			log.error(e);
		}

		return null;
	}

}
