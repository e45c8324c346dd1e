/*
 * Builds a validation result for a PAdES signature. It marks the packaging as enveloped, records
 * the signed digest as the content hash, then reads the signature's PDF revision to get the signed
 * byte range and a count of changes made after signing. The count adds annotation creations not
 * matched by a secure change, undefined object changes, page differences and visual differences,
 * and modified is set when the total is above zero. Annotations are matched to secure changes by
 * their T entry, and a set of names keeps each name counted once.
 */
package com.renmetia.cryptotoken.sign.validation.result;

import com.renmetia.cryptotoken.sign.validation.impl.SignatureResultImpl;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;

import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.pades.validation.PAdESSignature;
import eu.europa.esig.dss.pdf.PdfArray;
import eu.europa.esig.dss.pdf.PdfDict;
import eu.europa.esig.dss.pdf.PdfSignatureRevision;
import eu.europa.esig.dss.pdf.modifications.ObjectModification;
import eu.europa.esig.dss.pdf.modifications.PdfModificationDetection;
import eu.europa.esig.dss.pdf.modifications.PdfObjectModifications;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;
import eu.europa.esig.dss.validation.reports.Reports;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

public class PadesSignatureResult extends SignatureResultImpl {
    private static final Logger log = LogManager.getLogger(PadesSignatureResult.class);
    private static final long serialVersionUID = 1L;
    private PdfModificationDetection modificationDetection;

    public PadesSignatureResult(ANFCertificateVerifier verifier, Reports reports, DefaultAdvancedSignature signature,
            boolean doOCSPValidation) {
        super(verifier, reports, signature, doOCSPValidation);
        if (signature instanceof PAdESSignature) {
            signaturePackaging = SignaturePackaging.ENVELOPED;
            setContentHash(getSignature().getMessageDigestValue());
            byte[] hashContent=getContentHash();
            log.info("signature hash: {}", hashContent==null?null:new String(Hex.encode(hashContent)));
             checkPdfModifications();
        }
    }

    private void checkPdfModifications() {
        PdfSignatureRevision pdfRevision = getSignature().getPdfRevision();
        // Without a revision, or without detection data, modifications and modified keep whatever
        // the base class set; the count is reset to zero only when detection data is present.
        if (pdfRevision != null) {
            signatureByteRange = pdfRevision.getPdfSigDictInfo().getByteRange();
            modificationDetection = pdfRevision.getModificationDetection();
            if (modificationDetection != null) {
                modifications = 0;
                PdfObjectModifications objectModifications = modificationDetection.getObjectModifications();
                if (objectModifications != null) {
                    countModifications(objectModifications);
                    // Worked count: one unmatched annotation, two undefined changes, no page
                    // differences and one visual difference give modifications = 4 and modified =
                    // true.
                    modifications += objectModifications.getUndefinedChanges().size();
                }
                modifications += modificationDetection.getPageDifferences().size();
                modifications += modificationDetection.getVisualDifferences().size();
                modified = modifications > 0;
            }
        }
    }

    private void countModifications(PdfObjectModifications objectModifications) {
       // Holds field names already handled across all annotation creation changes, so a name that
       // appears in several changes, or several times in one array, is counted at most once.
       Set<String>index=new TreeSet<>();
        objectModifications.getAnnotCreationChanges().forEach(mod -> {
            PdfDict dictObj;
            // The final object may be an array of dictionaries or a single dictionary; other
            // object kinds are ignored.
            if (mod.getFinalObject() instanceof PdfArray) {
                PdfArray arrayObj = (PdfArray) mod.getFinalObject();
                int size = arrayObj.size();
                for (int i = 0; i < size; i++) {
                    dictObj = arrayObj.getAsDict(i);
                    countModification(objectModifications,index,mod,dictObj);
                }
            } else if (mod.getFinalObject() instanceof PdfDict) {
                dictObj = (PdfDict) mod.getFinalObject();
                countModification(objectModifications,index,mod,dictObj);
            }
         });     
    }

    private void countModification(PdfObjectModifications objectModifications, Set<String> index,
            ObjectModification mod, PdfDict dictObj) {
        String objName = dictObj.getNameValue("T");
        // Dictionaries without a T name are never counted; add returns false for a repeated name,
        // which skips it.
        if (objName != null && index.add(objName)) {
            ObjectModification found = findObjectInSecureChanges(objectModifications.getSecureChanges(), objName);
            // A creation is treated as permitted only when a secure change carries the same name
            // and the same action type; a missing match or a differing action type adds one.
            if (found == null || found.getActionType() != mod.getActionType()) {
                modifications++;
            }
        }
    }

    /**
     * Returns the first secure change whose final dictionary, or any dictionary in its final
     * array, has a T entry equal to the name; returns null when none does.
     */
    private ObjectModification findObjectInSecureChanges(List<ObjectModification> secureChanges, String objName) {
        for(ObjectModification mod:secureChanges) {
           PdfArray arrayObj; 
           PdfDict dictObj;
           if (mod.getFinalObject() instanceof PdfArray) {
               arrayObj = (PdfArray) mod.getFinalObject();
               int size = arrayObj.size();
               for (int i = 0; i < size; i++) {
                   dictObj = arrayObj.getAsDict(i);
                   String dictObjName= dictObj.getNameValue("T");
                   if(dictObjName!=null && dictObjName.equals(objName)) {
                     return mod;
                   }
               }
           } else if (mod.getFinalObject() instanceof PdfDict) {
               PdfDict dict = (PdfDict) mod.getFinalObject();
               String modName=dict.getNameValue("T");
               if(modName!=null && modName.equals(objName)) {
                  return mod;
               }
           }
        }
        return null;
    }

    @Override
    public PAdESSignature getSignature() {
        return (PAdESSignature) super.getSignature();
    }
}
