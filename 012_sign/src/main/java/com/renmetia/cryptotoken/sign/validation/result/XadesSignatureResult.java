/*
 * Builds a validation result for an XAdES signature. The digest of a reference without a Type
 * attribute becomes the content hash, and the packaging is worked out from the references'
 * transforms and targets. Packaging is enveloped as soon as a reference uses one of four listed
 * transform URIs, detached when a non-SignedProperties reference names an id the signature cannot
 * find, and enveloping otherwise. getSignedContent returns the dereferenced bytes of the first
 * reference.
 */
package com.renmetia.cryptotoken.sign.validation.result;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.validation.impl.SignatureResultImpl;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;

import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.xades.DSSXMLUtils;
import eu.europa.esig.dss.xades.validation.XAdESSignature;
import eu.europa.esig.dss.xml.common.definition.xmldsig.XMLDSigNamespace;
import eu.europa.esig.dss.xml.utils.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.Transforms;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Node;

public class XadesSignatureResult extends SignatureResultImpl {
   private static final Logger log = Logger.getLogger(XadesSignatureResult.class);
   private static final long serialVersionUID = 1L;

   public XadesSignatureResult(ANFCertificateVerifier verifier, Reports reports, DefaultAdvancedSignature signature, boolean doOCSPValidation) {
      super(verifier, reports, signature, doOCSPValidation);
      if (signature instanceof XAdESSignature) {
         XAdESSignature xades = (XAdESSignature) signature;
         List<Reference> references = xades.getReferences();
         if (!references.isEmpty()) {
            references.forEach(ref -> {
               try {
                  // When several untyped references exist, the last one's digest is kept, because
                  // each call overwrites the content hash.
                  if (ref.getType() == null || ref.getType().isEmpty()) {
                     byte[] digest = ref.getDigestValue();
                     setContentHash(digest);
                     System.out.println("hash:"+new String(Hex.encode(digest)));
                  }
               } catch (XMLSecurityException e) {
                  e.printStackTrace();
               }
            });
            // Packaging is decided only when references exist; with none, signaturePackaging is
            // left as the base constructor set it.
            signaturePackaging = determineSignaturePackaging(xades, references);
         }
      }
   }

   private SignaturePackaging determineSignaturePackaging(XAdESSignature xades, List<Reference> references) {
      // References are checked in order, and the first one that settles the packaging decides;
      // each reference's transforms are examined before its detached test.
      for (Reference reference : references) {
         try {
            try {
               Transforms transforms = reference.getTransforms();
               if (transforms != null) {
                  int total = transforms.getLength();
                  for (int i = 0; i < total; i++) {
                     Transform transform = transforms.item(i);
                     if (transform != null && transform.getURI() != null) {
                        // Enveloped
                        if (transform.getURI().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
                           return SignaturePackaging.ENVELOPED;
                        }
                        if (transform.getURI().equals("http://www.w3.org/2002/06/xmldsig-filter2")) {
                           return SignaturePackaging.ENVELOPED;
                        }
                        if (transform.getURI().equals("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
                           return SignaturePackaging.ENVELOPED;
                        }
                        // A transform whose URI is the XMLDSig namespace itself is also taken as
                        // enveloped.
                        if (transform.getURI().equals(XMLDSigNamespace.NS.getUri())) {
                           return SignaturePackaging.ENVELOPED;
                        }
                     }
                  }
               }
            } catch (XMLSecurityException e) {
               // A transform read error is logged, and the same reference still goes on to the
               // detached test.
               log.warn("error verificando transformaciones del xml", e);
            }
            // Example: a data reference whose URI yields the id obj-1 gives DETACHED when
            // getObjectById finds no element obj-1; a found id or an empty id falls through to the
            // next reference.
            if (!DSSXMLUtils.isSignedProperties(reference, xades.getXAdESPaths())) {
               String objectId = DomUtils.getId(reference.getURI());
               Node objectById = xades.getObjectById(objectId);
               if (objectById == null && objectId != null && !objectId.isEmpty()) {
                  return SignaturePackaging.DETACHED;
               }
            }
         } catch (DSSException e) {
            e.printStackTrace();
         }
      }
      // Reached when no reference matched a listed transform or an unresolved id, for example when
      // all signed data sits in objects inside the signature.
      return SignaturePackaging.ENVELOPING;
   }

   @Override
   public XAdESSignature getSignature() {
      return (XAdESSignature) super.getSignature();
   }

   @Override
   public InputStream getSignedContent() {
      // Only the first reference is streamed, from bytes dereferenced into memory; a dereferencing
      // error is logged and null is returned, as for an empty list.
      List<Reference> references = getSignature().getReferences();
      if (!references.isEmpty()) {
         try {
            return new ByteArrayInputStream(references.get(0).getReferencedBytes());
         } catch (XMLSignatureException e) {
           log.error(e);
         }
      }
      return null;
   }
}
