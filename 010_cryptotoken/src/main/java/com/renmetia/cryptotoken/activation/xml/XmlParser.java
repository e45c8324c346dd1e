/*
 * Parses an application-form XML string into its Applicant and enforces key rules on it: an
 * invalid key length is replaced with 2048, and a null, blank or SHA1 signature algorithm is
 * rejected. Every failure, including that rejection, is logged with the XML and rethrown as
 * ParseXmlError.
 */
package com.renmetia.cryptotoken.activation.xml;

import com.renmetia.cryptotoken.activation.exception.ParseXmlError;
import com.renmetia.ra.xml.ApplicationForm;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;

import javax.xml.stream.XMLInputFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XmlParser {

	private static final Logger log = LogManager.getLogger(XmlParser.class);

	public ApplicationForm.Applicant parseXml(String xml) {
		try{
			JAXBContext jaxbContext = JAXBContext.newInstance(ApplicationForm.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// Parse without DTDs or external entities
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			ApplicationForm xmlForm = (ApplicationForm) jaxbUnmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader(xml)));
			ApplicationForm.Applicant xmlInfo = xmlForm.getApplicant();
			short keySize = xmlInfo.getKey().getKeyLength();
			// E.g. a length of 1024 or 2500 is replaced by 2048, while 3072 and 4096 are kept.
			if (!validKeySize(keySize)) {
				// fall back to the minimum allowed key size
				xmlInfo.getKey().setKeyLength((short) 2048);
			}
			if(xmlInfo.getKey().getAlgorithm()==null||xmlInfo.getKey().getAlgorithm().isBlank()||xmlInfo.getKey().getAlgorithm().contains("SHA1")) {
				throw new InvalidAlgorithmParameterException("algoritmo de firma no soportado: "+xmlInfo.getKey().getAlgorithm());
			}
			
			// Logged only after both checks pass; a rejected form is logged at error level in the
			// catch instead.
			log.debug("XML de solicitud:\n{}",xml);
			
			return xmlInfo;
		} catch (Exception e){
			log.error("error al parsear XML de solicitud:\n{}", xml, e);
			throw new ParseXmlError(e);
		}
	}
	
	/**
	 * Valid means at least 2048 and a multiple of 512: 2048 and 2560 pass, while 2047 and 3000
	 * fail.
	 */
	public boolean validKeySize(int n) {
		if (n < 2048) return false;
		return n % 512 == 0;
	}

}
