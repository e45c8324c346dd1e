package com.renmetia.cryptotoken.sign.utils;

import jakarta.activation.MimetypesFileTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfCreator {


	private static final Logger log = LogManager.getLogger(PdfCreator.class);

	private PdfCreator() {
		
		// to avoid instances
		
		
	}
	
    /**
     * Create a PDF from files.
     * @param files
     * @param destPdf
     * @return The number of files added, or -1 on error.
     */
    public static int createPdf(String[] files, String destPdf) {
        // Lists of files by type
        List<File> pdfs = new ArrayList<>();
        List<File> imgs = new ArrayList<>();
        // Check files
        for (String file : files) {
            // Files that do not exist, or whose MIME type is null, are skipped without notice.
            File fi = new File(file);
            if (fi.exists()) {
                // MimetypesFileTypeMap decides the type from the file name, not from the content.
                String mimetype = new MimetypesFileTypeMap().getContentType(fi);
                if (mimetype != null) {
                    String fname = fi.getName().toLowerCase();
                    // A PDF needs both a pdf MIME type and a ".pdf" name. An image needs an image
                    // MIME type or a ".jpg"/".png" name.
                    if (mimetype.contains("pdf") && fname.endsWith(".pdf")) {
                        pdfs.add(fi);
                    } else if (mimetype.contains("image") || fname.endsWith(".jpg") || fname.endsWith(".png")) {
                        imgs.add(fi);
                    }
                }
            }
        }
        // All PDFs are merged before all images, whatever the input order.
        return createPdf(pdfs, imgs, destPdf);
    }
    
    /**
     * Writes numPages A4 pages, each showing the same image, and creates missing parent
     * directories first. Returns the pages drawn, or -1 on error. numPages <= 0 saves an empty
     * document.
     */
    public static int createLongPdf(String imgPath,String pdfPath, int numPages) {
		File pdfFile=new File(pdfPath);
		File parentDir = pdfFile.getParentFile();
    	if (parentDir != null && !parentDir.exists())
    		parentDir.mkdirs();
		try (PDDocument document = new PDDocument();){
			int c=0;
		    File imgFile = new File(imgPath);
	        while (numPages-- > 0) {
	            c=appendImage(document, c, imgFile);
	        }
	        document.save(pdfFile);
	        return c;
		} catch (Throwable e) {
            System.err.println("Error creating long PDF: " + e.getMessage());
		}
        return -1;
    }

    /**
     * Creates a PDF from a list of PDF files and images.
     * 
     * @param pdfs (List<File>) The list of PDF files to include.
     * @param imgs (List<File>) The list of image files to include.
     * @param destPdf (String) The destination PDF file path.
     * @return The number of successfully added files, or -1 on error.
     */
    private static int createPdf(List<File> pdfs, List<File> imgs, String destPdf) {
        try (PDDocument document = new PDDocument();){
        	// c counts only files appended successfully. Per-file failures are printed and
        	// skipped, so the result can be below the input count without being -1.
        	int c=0;
            for (File pdfi : pdfs) {
                c=appendPdf(document, c, pdfi);
            }
            for (File imgi : imgs) {
                c=appendImage(document, c, imgi);
            }
            // Save the final document
            document.save(destPdf);
            return c;
        } catch (Exception e) {
        	log.error("Error creating PDF",e);
            return -1;
        }
    }

	/**
	 * The page is added before the image loads, so an image that fails leaves a blank A4 page and
	 * c is not incremented.
	 */
	private static int appendImage(PDDocument doc, int c,File imgFile) {
		try {
            // Create a new page for each image
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDImageXObject image = PDImageXObject.createFromFile(imgFile.getCanonicalPath(), doc);
            try (PDPageContentStream contentStream = new PDPageContentStream(doc, page)) {
                // Scale image to fit page, centered
                float scale = Math.min(page.getMediaBox().getWidth() / image.getWidth(), page.getMediaBox().getHeight() / image.getHeight());
                float imgWidth = image.getWidth() * scale;
                float imgHeight = image.getHeight() * scale;
                float x = (page.getMediaBox().getWidth() - imgWidth) / 2;
                float y = (page.getMediaBox().getHeight() - imgHeight) / 2;
                contentStream.drawImage(image, x, y, imgWidth, imgHeight);
            }
            c++;
        } catch (Exception e) {
            System.err.println("Error appending image: " + e.getMessage());
        }
		return c;
	}

    /**
     * Appends all pages of a PDF file to a PDF document.
     * 
     * @param targetDoc (PDDocument) The destination PDF document.
     * @param c (int) A counter to keep track of files added.
     * @param pdfFile (File) The PDF file to append.
     * @return The updated counter after appending the file.
     */
	private static int appendPdf(PDDocument targetDoc, int c, File pdfFile) {
            // Every page of the source is appended. A file that fails adds nothing to c.
            try (PDDocument srcDoc = Loader.loadPDF(pdfFile)) {
                // Merge all pages of the PDF
                PDFMergerUtility merger = new PDFMergerUtility();
                merger.appendDocument(targetDoc, srcDoc);
                c++;
            } catch (Exception e) {
                System.err.println("Error appending PDF: " + e.getMessage());
            }
		return c;
	}
}
