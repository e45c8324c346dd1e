/*
 * Loads the DSS default validation policy and removes MD5 and SHA1 from its acceptable digest
 * algorithms, so the policy no longer lists them as acceptable. build fills this instance's policy
 * and returns the same factory, so getValidationPolicy returns null until build has run. One
 * instance is built when the class loads, and its policy is shared through getDefaultPolicy.
 */
package com.renmetia.cryptotoken.sign.validation.policy;

import com.renmetia.oauth.json.JSONFactory;

import eu.europa.esig.dss.policy.ValidationPolicy;
import eu.europa.esig.dss.policy.ValidationPolicyFacade;
import eu.europa.esig.dss.spi.exception.IllegalInputException;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class ANFValidationPolicyFactory {
   private static final Logger log = LogManager.getLogger(ANFValidationPolicyFactory.class);
   /**
    * Each entry is compared with the algorithm's value string, so the names must match the
    * policy's spelling exactly.
    */
   private Set<String> notAllowedDigestAlg = Set.of("MD5", "SHA1");
   private ValidationPolicy validationPolicy;
   private static ValidationPolicy defaultPolicy=new ANFValidationPolicyFactory().build().getValidationPolicy();

   public static ValidationPolicy getDefaultPolicy() {
     return defaultPolicy;
   }

   public  ANFValidationPolicyFactory build() {
      try {
         validationPolicy = ValidationPolicyFacade.newFacade().getDefaultValidationPolicy();
      } catch (JAXBException | XMLStreamException | IOException | SAXException e) {
         throw new IllegalInputException("Unable to load the policy", e);
      }
      validationPolicy.getCryptographic().getAcceptableDigestAlgo().getAlgos().removeIf(alg-> notAllowedDigestAlg.contains(alg.getValue()));
      if (log.isInfoEnabled()) {
         log.info("validation policy: {}", JSONFactory.buildJSON(validationPolicy));
      }
      return this;
   }

   public ValidationPolicy getValidationPolicy() {
      return validationPolicy;
   }
}
