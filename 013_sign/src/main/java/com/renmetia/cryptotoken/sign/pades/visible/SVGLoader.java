/*
 * Parses SVG from bytes or files into Batik documents and builds graphics node trees from them for
 * painting. It uses one parser factory, bridge context and GVT builder, created once in the shared
 * instance returned by instance(). It can also serialize a document and parse it again, write it
 * to a file, and append two invisible corner squares that stretch the drawing's extent to a given
 * size.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;

public class SVGLoader {
	/**
	 * Created on the first call to instance() and reused afterwards.
	 */
	private static SVGLoader instance;	
	private SAXSVGDocumentFactory factory;
	
	/**
	 * Shared by every build call, so all trees are built against the same user agent and document
	 * loader.
	 */
	private BridgeContext ctx;
	private GVTBuilder builder;
		
	private SVGLoader(){
		initialize();		
	}


	public GraphicsNode loadSVG(byte[] svgBytes) throws IOException {
		SVGDocument svgDocument=loadSVGDocument(svgBytes);
		return loadSVG(svgDocument);
	}

	public GraphicsNode loadSVG(SVGDocument svgDocument) {
		GraphicsNode graphicsNode = builder.build(ctx, svgDocument);
		return graphicsNode;
	}

	public SVGDocument loadSVGDocument(byte[] svgBytes) throws IOException {
		// No document URI is passed, so the parsed document has no base location for resolving
		// relative references.
		SVGDocument svgDocument = (SVGDocument) factory.createSVGDocument(null,
				new ByteArrayInputStream(svgBytes));
		return svgDocument;
	}
	
	public GraphicsNode loadSVG(File svgFile) throws IOException {
		SVGDocument svgDocument=loadSVGDocument(svgFile);		
		return loadSVG(svgDocument);
	}
	
	public SVGDocument loadSVGDocument(File svgFile) throws IOException, MalformedURLException {
		// The file path is turned into a URL string, which the factory loads and keeps as the
		// document URI.
		SVGDocument svgDocument = (SVGDocument) factory.createSVGDocument(svgFile.toURI().toURL().toString());					
		return svgDocument;
	}
	
	private void initialize() {

		DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
		String svgNamespaceURI = "http://www.w3.org/2000/svg";
		Document document = domImpl.createDocument(svgNamespaceURI, "svg", null);
		SVGGeneratorContext sVGGeneratorContext = SVGGeneratorContext.createDefault(document);
		sVGGeneratorContext.setExtensionHandler(new GradientExtensionHandler());

		String parser = XMLResourceDescriptor.getXMLParserClassName();
		factory = new SAXSVGDocumentFactory(parser);
		
		UserAgent userAgent = new UserAgentAdapter();
		DocumentLoader loader = new DocumentLoader(userAgent);
		ctx = new BridgeContext(userAgent, loader);
		ctx.setDynamicState(BridgeContext.DYNAMIC);
		builder = new GVTBuilder();
	}

	public static SVGLoader instance() {
		if (instance == null) {
			instance = new SVGLoader();
		}
		return instance;
	}
	
	/**
	 * Round-trips the document through text: SVGGraphics2D writes it with CSS styling into memory,
	 * and the bytes are parsed again into a new document.
	 */
	public SVGDocument reloadSVGDocument(SVGDocument svgDocument) throws IOException {		
		SVGGraphics2D svgGenerator = new SVGGraphics2D(svgDocument);
		boolean useCSS=true;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The writer is closed before the bytes are read, so everything it buffered reaches the
		// byte stream.
		try (OutputStreamWriter fos = new OutputStreamWriter(bout)){
			svgGenerator.stream(svgDocument.getDocumentElement(), fos, useCSS, false);
		}
		return SVGLoader.instance().loadSVGDocument(bout.toByteArray());
	}	
	
	/**
	 * Writes the same CSS-styled serialization as reloadSVGDocument, but to the given file.
	 */
	public void saveSVGDocument(SVGDocument svgDocument, File filePath) throws IOException {		
		SVGGraphics2D svgGenerator = new SVGGraphics2D(svgDocument);
		boolean useCSS=true;		
		
		try (FileWriter fos = new FileWriter(filePath)){
			svgGenerator.stream(svgDocument.getDocumentElement(), fos, useCSS, false);
		}
	}	

	/**
	 * Appends two 1x1 squares with zero fill opacity at the top-left and bottom-right corners, so
	 * the drawn extent reaches width by height without anything visible; width 200 and height 80
	 * put the second square at x 199, y 79.
	 */
	public void addTransparentPoints(SVGDocument svgDocument, SVGSVGElement rootElement, double width, double height) {
		int rectWidth=1;
		Element transparentRectTopLeft = svgDocument.createElementNS(svgDocument.getNamespaceURI(), "rect");
		transparentRectTopLeft.setAttributeNS(null, "x", "0");
		transparentRectTopLeft.setAttributeNS(null, "y", "0");		
		transparentRectTopLeft.setAttributeNS(null, "width", "" + rectWidth);
		transparentRectTopLeft.setAttributeNS(null, "height", "" + rectWidth);
		transparentRectTopLeft.setAttributeNS(null, "fill", "#000000");
		transparentRectTopLeft.setAttributeNS(null, "fill-opacity", "0.0");
		rootElement.appendChild(transparentRectTopLeft);

		Element transparentRectBottomRight = svgDocument.createElementNS(svgDocument.getNamespaceURI(), "rect");
		transparentRectBottomRight.setAttributeNS(null, "x", String.valueOf(width-rectWidth));
		transparentRectBottomRight.setAttributeNS(null, "y", String.valueOf(height-rectWidth));		
		transparentRectBottomRight.setAttributeNS(null, "width", "" + rectWidth);
		transparentRectBottomRight.setAttributeNS(null, "height", "" + rectWidth);
		transparentRectBottomRight.setAttributeNS(null, "fill", "#000000");
		transparentRectBottomRight.setAttributeNS(null, "fill-opacity", "0.0");
		rootElement.appendChild(transparentRectBottomRight);
	}	
}
