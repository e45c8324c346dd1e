/*
 * Collects the settings for a visible PDF signature and hands them to DSS. Each instance owns one
 * SignatureImageParameters, whose field parameters take page, origin, size, rotation and field id.
 * It also owns one SignatureImageTextParameters and an ImageBuilder that shares both objects and
 * holds the added image and text boxes. Constructors set the field box, then an optional image and
 * text. init is called once configuration is done: depending on imageText it either attaches the
 * text parameters for DSS to draw, or renders everything into one image with the builder.
 */
package com.renmetia.cryptotoken.sign.pades.params;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.pades.visible.ImageAdjustment;
import com.renmetia.cryptotoken.sign.pades.visible.ImageBuilder;
import com.renmetia.cryptotoken.sign.pades.visible.ImageMergeTool;
import com.renmetia.cryptotoken.sign.pades.visible.ImagePosition;

import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.enumerations.VisualSignatureRotation;
import eu.europa.esig.dss.pades.DSSJavaFont;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class VisibleSignatureParams {

    private static final Logger log = Logger.getLogger(VisibleSignatureParams.class);

    private SignatureImageParameters imageParameters;
    private SignatureImageTextParameters textParameters;
    private ImageBuilder imageBuilder;

    /**
     * Field size used when a constructor gets no width and height.
     */
    public static final int DEFAULT_WIDTH = 150;
    public static final int DEFAULT_HEIGHT = 100;

    private boolean imageText = false;
    /**
     * Created eagerly; the getter still creates one if the field is null.
     */
    private ImageMergeTool imageMergeTool = new ImageMergeTool();

    public VisibleSignatureParams(int page, float x, float y) {
        imageParameters = new SignatureImageParameters();
        textParameters = new SignatureImageTextParameters();
        // The builder gets these same two objects, so later setters on them are seen when it
        // builds the image.
        imageBuilder = new ImageBuilder(imageParameters, textParameters);
        setX(x);
        setY(y);
        setWidth(DEFAULT_WIDTH);
        setHeight(DEFAULT_HEIGHT);
        // The page is set only here; no setter changes it afterwards.
        imageParameters.getFieldParameters().setPage(page);
    }

    public ImageMergeTool getImageMergeTool() {
        if (imageMergeTool == null) {
            imageMergeTool = new ImageMergeTool();
        }
        return imageMergeTool;
    }

    /**
     * Reads imageText at call time, so setImageText must come first. With false, the builder is
     * not used and the text parameters are attached; with true, the text parameters are not
     * attached and the image is rendered from the current boxes.
     */
    public void init() {
        if (!imageText) {
            imageParameters.setTextParameters(textParameters);
        } else {
            imageParameters.setImage(imageBuilder.buildImage());
        }
    }

    public VisibleSignatureParams(int page, float x, float y, int width, int height) {
        // Sets the defaults first, then replaces them with the given width and height.
        this(page, x, y);
        setWidth(width);
        setHeight(height);
    }

    public VisibleSignatureParams(int page, float x, float y, int width, int height, String text) {
        this(page, x, y, width, height);
        setText(text);
    }

    public VisibleSignatureParams(int page, float x, float y, String text) {
        this(page, x, y);
        setText(text);
    }

    public VisibleSignatureParams(int page, float x, float y, int width, int height, File image) throws IOException {
        this(page, x, y, width, height);
        setImage(image);
    }

    public VisibleSignatureParams(int page, float x, float y, File image) throws IOException {
        this(page, x, y);
        setImage(image);
    }

    /**
     * Adds the image box before setting the text; only setImage declares IOException.
     */
    public VisibleSignatureParams(int page, float x, float y, int width, int height, String text, File image) throws IOException {
        this(page, x, y, width, height);
        setImage(image);
        setText(text);
    }

    public VisibleSignatureParams(int page, float x, float y, String text, File image) throws IOException {
        this(page, x, y);
        setImage(image);
        setText(text);
    }

    public void setImageText(boolean imageText) {
        this.imageText = imageText;
    }

    public boolean isImageText() {
        return this.imageText;
    }

    public void setSignatureField(String signatureField) {
        imageParameters.getFieldParameters().setFieldId(signatureField);
    }

    public void setX(float x) {
        imageParameters.getFieldParameters().setOriginX(x);
    }

    public void setY(float y) {
        imageParameters.getFieldParameters().setOriginY(y);
    }

    public void setWidth(int width) {
        imageParameters.getFieldParameters().setWidth(width);
    }

    public void setHeight(int height) {
        imageParameters.getFieldParameters().setHeight(height);
    }

    public void setImage(File image) throws IOException {
        imageBuilder.addImageBox(
                new ImageRectangle(new Rectangle(0.0, 0.0, 100.0, 100.0), image, ImagePosition.CENTER, ImageAdjustment.ADJUST));
    }

    public void setText(String text) {
        // Written to both the builder and the text parameters so the text is there whichever way
        // init renders.
        imageBuilder.setText(text);
        textParameters.setText(text);
    }

    public void setRotation(VisualSignatureRotation rotation) {
        imageParameters.getFieldParameters().setRotation(rotation);
    }

    public void setFont(String fontFamily, float size, FontStyle style) {
        // The int constructor truncates, e.g. 9.5 to 9, and setSize restores 9.5; the FontStyle
        // ordinal is used as the style value.
        DSSJavaFont dssFont = new DSSJavaFont(fontFamily, style.ordinal(), (int) size);
        dssFont.setSize(size);
        textParameters.setFont(dssFont);
    }

    public void setTextPositionRelativeToImage(SignerTextPosition position) {
        textParameters.setSignerTextPosition(position);
    }

    public SignatureImageParameters getImageParameters() {
        return imageParameters;
    }

    public SignatureImageTextParameters getTextParameters() {
        return textParameters;
    }

    public String getText() {
        return this.textParameters.getText();
    }

    public void setBorderColor(Color borderColor) {
        imageBuilder.setBorderColor(borderColor);
    }

    public void addImageBox(ImageRectangle imageBox) {
        imageBuilder.addImageBox(imageBox);
    }

    public void addTextBox(TextRectangle textBox) {
        imageBuilder.addTextBox(textBox);
    }

    public void setBackgroundColor(Color color) {
        // Set on both parameter objects so the text and the field share the colour;
        // getBackgroundColor reads the image side.
        this.textParameters.setBackgroundColor(color);
        this.imageParameters.setBackgroundColor(color);
    }

    public List<TextRectangle> getTextBoxes() {
        return imageBuilder.getTextBoxes();
    }

    public List<ImageRectangle> getImageBoxes() {
        return imageBuilder.getImageBoxes();
    }

    public Color getBorderColor() {
        return imageBuilder.getBorderColor();
    }

    public Color getBackgroundColor() {
        return this.imageParameters.getBackgroundColor();
    }

    /**
     * Returns a new object carrying only the built image; page, origin, size, rotation and field
     * id from imageParameters are not copied, and imageText is not consulted.
     */
    public SignatureImageParameters buildImageParameters() {
        SignatureImageParameters signatureImageParameters = new SignatureImageParameters();
        signatureImageParameters.setImage(imageBuilder.buildImage());
        return signatureImageParameters;
    }

}
