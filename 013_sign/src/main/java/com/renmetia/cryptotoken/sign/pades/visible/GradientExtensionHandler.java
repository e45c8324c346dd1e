/*
 * Lets Batik's SVG generator write Java2D LinearGradientPaint as SVG linearGradient definitions.
 * For such a paint, handlePaint builds a gradient element with its end points and one stop per
 * colour, then returns a descriptor that points at it by id. Any other paint gets null, the same
 * answer the default handler gives, so this class does not translate it.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;

import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.SVGColor;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;

/**
 * Traduce los LinearGradientPaint de Java2D a linearGradient de SVG al generar SVG con Batik.
 */
public class GradientExtensionHandler extends DefaultExtensionHandler {

	@Override
	public SVGPaintDescriptor handlePaint(Paint paint, SVGGeneratorContext generatorCtx) {
		// Null means this handler does not translate the paint.
		if (!(paint instanceof LinearGradientPaint)) {
			return null;
		}
		LinearGradientPaint gradient = (LinearGradientPaint) paint;
		// A fresh id per gradient keeps several gradients in one SVG from clashing; the descriptor
		// refers back to it through url(#id).
		String id = generatorCtx.getIDGenerator().generateID("gradient");
		Element def = generatorCtx.getDOMFactory().createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_LINEAR_GRADIENT_TAG);
		def.setAttribute(SVGConstants.SVG_ID_ATTRIBUTE, id);
		// userSpaceOnUse makes x1, y1, x2 and y2 absolute user coordinates, which matches the
		// absolute points Java2D returns, not fractions of the shape's bounding box.
		def.setAttribute(SVGConstants.SVG_GRADIENT_UNITS_ATTRIBUTE, SVGConstants.SVG_USER_SPACE_ON_USE_VALUE);
		Point2D start = gradient.getStartPoint();
		Point2D end = gradient.getEndPoint();
		def.setAttribute(SVGConstants.SVG_X1_ATTRIBUTE, String.valueOf(start.getX()));
		def.setAttribute(SVGConstants.SVG_Y1_ATTRIBUTE, String.valueOf(start.getY()));
		def.setAttribute(SVGConstants.SVG_X2_ATTRIBUTE, String.valueOf(end.getX()));
		def.setAttribute(SVGConstants.SVG_Y2_ATTRIBUTE, String.valueOf(end.getY()));
		float[] fractions = gradient.getFractions();
		Color[] colors = gradient.getColors();
		// fractions and colors are parallel arrays of equal length in LinearGradientPaint, so
		// index i pairs an offset with its colour.
		for (int i = 0; i < fractions.length; i++) {
			Element stop = generatorCtx.getDOMFactory().createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_STOP_TAG);
			stop.setAttribute(SVGConstants.SVG_OFFSET_ATTRIBUTE, String.valueOf(fractions[i]));
			// The colour value carries only RGB, so alpha goes into stop-opacity on the next line;
			// for example, alpha 128 gives 128 / 255f, about 0.502.
			stop.setAttribute(SVGConstants.SVG_STOP_COLOR_ATTRIBUTE, SVGColor.toSVG(colors[i], generatorCtx).getPaintValue());
			stop.setAttribute(SVGConstants.SVG_STOP_OPACITY_ATTRIBUTE, String.valueOf(colors[i].getAlpha() / 255f));
			def.appendChild(stop);
		}
		// Overall opacity is fully opaque because any transparency is already carried per stop;
		// the def element is handed back for Batik to place among the definitions.
		return new SVGPaintDescriptor("url(#" + id + ")", SVGConstants.SVG_OPAQUE_VALUE, def);
	}
}
