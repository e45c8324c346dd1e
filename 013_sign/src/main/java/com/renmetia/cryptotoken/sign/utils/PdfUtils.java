package com.renmetia.cryptotoken.sign.utils;

import com.renmetia.cryptotoken.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;

public class PdfUtils {

	private static final Logger log = Logger.getLogger(PdfUtils.class);

    /**
     * Writes PDF with layers
     * 
     * @param pdfSrc (File) Output PDF file.
     * @param layers (Map<String, File>) Map of layer names and corresponding PDF files.
     * @param selected (String) The default selected layer.
     * @throws IOException if writing the output file
     */
    public static void createPdfLayers(File pdfSrc, Map<String, File> layers, String selected) throws IOException {
    	try (PDDocument pdfDoc = new PDDocument();){
    		// Create a new PDF document
    		int pages = 0,max=10000;
    		Map<String,PDDocument> layerMap = new HashMap<>(); // Track loaded documents
    		String first=null;
    		PDOptionalContentProperties ocProps = new PDOptionalContentProperties();
            pdfDoc.getDocumentCatalog().setOCProperties(ocProps);
            LayerUtility layerUtility = new LayerUtility(pdfDoc);
            // Create the new PDF with layers
        	while (pages++ < max) {
	    	    PDPage page = new PDPage();
	            pdfDoc.addPage(page);
	            
		        // Add each layer
		        for (Map.Entry<String, File> layer : layers.entrySet()) {
		        	// The map's iteration order decides which layer is first and how layers stack
		        	// on a page.
		        	if (first == null) {
		        		first=layer.getKey();
		        	}
		            // Create an optional content group (layer)
		            PDOptionalContentGroup ocg = new PDOptionalContentGroup(layer.getKey());
		            // A new group is created for every layer on every page, so each name appears
		            // once per page. The opening script matches by name, so all of them toggle
		            // together.
		            ocProps.addGroup(ocg);

		            // Import the layer content (assuming first page for simplicity)
		            PDDocument layerDoc = layerMap.computeIfAbsent(layer.getKey(), key -> {
		                try {
		                    return Loader.loadPDF(layer.getValue());
		                } catch (IOException e) {
		                    // computeIfAbsent cannot throw checked exceptions, so a load failure
		                    // leaves this method as a RuntimeException, not an IOException.
		                    throw new RuntimeException(e);
		                }
		            });
		            // pages was already incremented in the loop test, so pages - 1 is the 0-based
		            // index of the page just added.
		            PDFormXObject form = layerUtility.importPageAsForm(layerDoc, pages - 1); // Get the current page of each layer file
		            if (layer.getKey().equals(first)) {
		                // the page keeps the size of the layer pages, as the imported pages did
		                page.setMediaBox(new PDRectangle(form.getBBox().getWidth(), form.getBBox().getHeight()));
		            }
		            // APPEND adds a separate stream per layer, so each layer is drawn over the
		            // ones before it.
		            try (PDPageContentStream contentStream = new PDPageContentStream(pdfDoc, page, PDPageContentStream.AppendMode.APPEND, false)) {
		                // The OC marker ties the drawn form to its group, so viewers can show or
		                // hide it.
		                contentStream.beginMarkedContent(COSName.OC, ocg);
		                contentStream.drawForm(form);
		                contentStream.endMarkedContent();
		            }

				    // Calcular el mínimo de las dos longitudes
				    max=Math.min(max,layerDoc.getNumberOfPages());
		        }
            }
        	// An unknown selected name falls back to the first layer. A null one stays null, and
        	// the script then receives the text 'null'.
        	if (layers != null && selected != null && layers.get(selected) == null ) {
        		selected = first;
        	}
        	// Escape the layer name for use inside a JavaScript string literal
        	String selectedJs = selected == null ? null : selected.replace("\\", "\\\\").replace("'", "\\'");
            // Runs when the document opens. It turns on only the groups whose name equals the
            // selected one and turns every other group off.
            String javascript = "function mostrarCapa(nombre){var ocg = this.getOCGs();for(var x = 0; x < ocg.length; x++){if(ocg[x].name == nombre){ ocg[x].state = true; }else{ ocg[x].state = false; }}} mostrarCapa('"+selectedJs+"');";  
            PDActionJavaScript jsAction = new PDActionJavaScript(javascript);
			pdfDoc.getDocumentCatalog().setOpenAction(jsAction);
            // Save the new PDF
            pdfDoc.save(pdfSrc);
            // Close loaded layer documents
            for (PDDocument layerDoc : layerMap.values()) {
                layerDoc.close();
            }
    	}
    }
    
    /**
     * Writes a new PDF made of a specified page of another PDF, repeated.
     *
     * @param src  The source PDF file from which the page will be repeated.
     * @param add  The destination PDF file where the repeated pages will be written.
     * @param page The page number to be repeated (1-based index).
     * @param repeat The number of times the specified page should be repeated.
     * @throws IOException If an I/O error occurs while processing the PDF files.
     */
    public static void addAndRepeatPdfPage(File src,File add, int page, int repeat) throws IOException {
    	try (PDDocument pdfDoc = new PDDocument();
        		PDDocument srcDoc = Loader.loadPDF(src);)
        {
            // Get the specified page from the source document
            PDPage srcPage = srcDoc.getPage(page - 1);

            // Import the page repeat times into the new document
            for (int i = 0; i < repeat; i++) {
    			// The same source page is imported each time. repeat <= 0 saves a document with no
    			// pages.
    			pdfDoc.importPage(srcPage);
            }

            // Save the new PDF with the copies of the page
			pdfDoc.save(add);
        }
    }
    
    /**
     * Writes a new PDF with all pages of another PDF.
     *
     * @param src  The PDF file where the pages will be written.
     * @param add  The PDF file from which pages will be copied.
     * @throws IOException If an I/O error occurs while processing the PDF files.
     */
    public static void addPdfPages(File src,File add) throws IOException {
    	// The source document stays open until save, since the imported pages use its resources.
    	try (PDDocument pdfDoc = new PDDocument();
        		PDDocument addDoc = Loader.loadPDF(add);)
        {
            // Get each page from the added document
        	for (int i=0; i < addDoc.getNumberOfPages();i++) {
        		PDPage addPage = addDoc.getPage(i);

        		// Import the page into the new document
    			pdfDoc.importPage(addPage);
        	}

            // Save the new PDF
			pdfDoc.save(src);
        }
    }
    
    /**
     * Writes a new PDF with a range of pages from another PDF.
     *
     * @param src  The PDF file where the pages will be written.
     * @param add  The PDF file from which pages will be copied.
     * @param startPage The starting page number (1-based index).
     * @param endPage The ending page number (1-based index, inclusive).
     * @throws IOException If an I/O error occurs while processing the PDF files.
     */
    public static void addPdfPages(File src,File add, int startPage, int endPage) throws IOException {
    	try (PDDocument pdfDoc = new PDDocument();
        		PDDocument addDoc = Loader.loadPDF(add);)
        {
            // Validate the start and end page numbers
        	if (startPage < 1 || startPage > addDoc.getNumberOfPages()) {
        		throw new IndexOutOfBoundsException("startPage=" + startPage+", NumberOfPages="+addDoc.getNumberOfPages());
        	}
        	if (endPage < startPage || endPage > addDoc.getNumberOfPages()) {
        		throw new IndexOutOfBoundsException("endPage=" + endPage+", NumberOfPages="+addDoc.getNumberOfPages());
        	} 
            // Get each page of the range from the added document
        	for (int i=startPage-1; i < endPage;i++) {
        		PDPage addPage = addDoc.getPage(i);

        		// Import the page into the new document
    			pdfDoc.importPage(addPage);
        	}

            // Save the new PDF
			pdfDoc.save(src);
        }
    }

    
    /**
     * Creates an empty PDF with a single page.
     *
     * @param file The file to save the empty PDF.
     * @throws IOException If an I/O error occurs while saving the file.
     */
    public static void emptyPdf(File file) throws IOException {
    	try (PDDocument pdfDoc = new PDDocument()) {
            // Create a blank page (Letter size: 612x792, A4: 595x842)
            PDPage page = new PDPage();
			pdfDoc.addPage(page);

			// Write a single blank text so the page has content
			try (PDPageContentStream contentStream = new PDPageContentStream(pdfDoc, page)) {
				contentStream.beginText();
				contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
				contentStream.newLineAtOffset(25, 25);
				contentStream.showText(" ");
				contentStream.endText();
			}

            // Save an empty PDF
			pdfDoc.save(file);
            log.info("PDF vac\u00edo creado en: " + file.getAbsolutePath());
        }
    }
	
    /**
     * Calculates and returns the total number of pages in the given PDF file.
     * <p>
     * If the file size is less than 20,000 bytes, it directly loads the PDF and retrieves the number of pages.
     * Otherwise, it reads the file in chunks and searches for a specific page object pattern ("Type/Page/")
     * to determine the number of pages.
     * </p>
     * 
     * @param pdf The PDF file whose pages are to be counted.
     * @return The total number of pages in the PDF.
     * @throws IOException If an I/O error occurs while reading the file.
     */
    public static int getPageCount(File pdf) throws IOException {
	     // Names not ending in lowercase ".pdf" return 0 without reading the file.
	     int count = 0;
    	if (!pdf.getName().endsWith(".pdf"))
	    	return count;
		// Files under 20000 bytes are parsed fully by PDFBox. Larger ones are scanned as text.
		if (pdf.length() < 20000) {
			return getPdfPages(pdf);
		}
		// Counts the exact text "Type/Page/" in 1024-byte chunks. Page objects spelled otherwise
		// or stored compressed are not seen, and a count of 0 falls back to PDFBox.
		byte[] buf1 = new byte[1024];
		int r = 0;
		String last = "";
		String current = "";
		try (FileInputStream in = new FileInputStream(pdf);)
		{
			while ((r = in.read(buf1)) > 0) {
				if (r < buf1.length) {
					byte[] temp = new byte[r];
					System.arraycopy(buf1, 0, temp, 0, r);
					current = new String(temp);
				} else 
					current = new String(buf1);
				String str = "Type/Page/";
				// Prefixing the carried tail lets a match that spans two chunks still be found.
				String c = last + current;
				int ind = c.indexOf(str);
				if (ind != -1) {
					do {
						count++;
						c = c.substring(ind + str.length());
						ind = c.indexOf(str);
						
					} while (ind != -1);
					// After a match, everything following the last match is carried into the next
					// pass.
					last = c;
				} else 
					last = c.length() >= str.length() ? c.substring(c.length() - str.length() + 1) : c;
					
			}
		}
		// If no page objects found directly, fall back to standard method
		if (count == 0) 
			return getPdfPages(pdf);
	    return count;
    }

    /**
     * Retrieves the total number of pages in a given PDF file using PDFBox.
     * 
     * @param pdf The PDF file to count pages from.
     * @return The number of pages in the PDF.
     * @throws IOException If an I/O error occurs while loading the PDF.
     */
     public static int getPdfPages(File pdf) throws IOException {

		try (PDDocument pdfDoc = Loader.loadPDF(pdf);){
			return pdfDoc.getNumberOfPages();
		}
	}
	
 	/**
 	 * readPdfDocument
 	 * @param pdf file
 	 * @return PDDocument
 	 * @throws IOException
 	 */
     public static PDDocument readPdfDocument(File pdf) throws IOException {
    	 		// The caller owns the returned document and must close it.
    	 		return Loader.loadPDF(pdf);
         
 	}
	
    /**
     * Encrypts a PDF file with the given passwords and saves it to the destination path.
     *
     * @param src        Path to the input PDF file to be encrypted.
     * @param dest       Path where the encrypted PDF will be saved.
     * @param userPass   User password for opening the encrypted PDF.
     * @param ownerPass  Owner password for modifying the encrypted PDF.
     * @throws IOException If an error occurs while reading/writing the PDF file.
     */
    public static void encryptPdf(String src, String dest, String userPass, String ownerPass) throws IOException {
    	log.info("encryptPdf("+src+","+dest+")");   
		try (PDDocument pdfDoc = Loader.loadPDF(new File(src))) {
	    	// modify access permissions
	    	AccessPermission ap = new AccessPermission();
	    	// allow printing
	    	ap.setCanPrint(true);	
	    	// The constructor takes the owner password first, then the user password.
	    	StandardProtectionPolicy spp = new StandardProtectionPolicy(ownerPass, userPass, ap);
	    	
	    	spp.setEncryptionKeyLength(128);
	
	    	spp.setPermissions(ap);
	    	
			pdfDoc.protect(spp);
			
			// save the pdf
			pdfDoc.save(dest);
			log.info("PDF encriptado con \u00e9xito.");
		}
	}
    
    /**
     * getSignedAttachments
     * @param pdf file
     * @param dir directory where the attachments are written
     * @return List
     * @throws IOException
     */
    public static List<File> getSignedAttachments(File pdf, File dir) throws IOException {
    	// The document is closed after extraction. The files it returns are already written.
    	try (PDDocument pdfDoc = Loader.loadPDF(pdf)) {
    		return getSignedAttachments(pdfDoc, dir);
		}
    }
    /**
     * getSignedAttachments
     * @param pdfDoc document
     * @param dir directory where the attachments are written
     * @return List
     * @throws IOException
     */
    public static List<File> getSignedAttachments(PDDocument pdfDoc, File dir) throws IOException {
        // A null dir becomes "attachments" relative to the working directory, and it is created if
        // missing.
        List<File> results = new ArrayList<>();
		if (dir == null)
			dir = new File("attachments");
		if (!dir.exists())
			dir.mkdirs();
		for (PDPage page : pdfDoc.getPages()) {
			for (Object annotation : page.getAnnotations()) {
				// Only file-attachment annotations with a complex file specification are read.
				// Embedded files not attached to a page annotation are not collected.
				if (annotation instanceof PDAnnotationFileAttachment fileAttachment) {
					if (fileAttachment.getFile() instanceof PDComplexFileSpecification fileSpec) {
						String fileName = fileSpec.getFile();
						// Only the base name is kept, so directory parts of the stored name are
						// dropped. Attachments with the same name overwrite one another and appear
						// more than once in the list.
						File signTemp = new File(dir, new File(fileName).getName());
						FileUtils.writeByteArrayToFile(signTemp,fileSpec.getEmbeddedFile().toByteArray());
						
						results.add(signTemp);
					}
				}
			}
		}
    	return results;
    }
}
