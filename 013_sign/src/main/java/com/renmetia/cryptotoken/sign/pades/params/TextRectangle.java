/*
 * Describes one text box of a visible signature, on top of the rectangle geometry from its
 * superclass: the text, font, colours, alignment, wrap mode and line spacing. buildParams turns
 * these settings into a new DSS SignatureImageTextParameters. Where this box leaves the text or
 * font unset, it takes them from a default parameters object. Colours are kept as hex strings and
 * converted to AWT colours only at build time, and toString serialises the box as JSON.
 */
package com.renmetia.cryptotoken.sign.pades.params;

import com.renmetia.cryptotoken.sign.utils.HexToColor;
import com.renmetia.oauth.json.JSONFactory;

import eu.europa.esig.dss.enumerations.SignerTextHorizontalAlignment;
import eu.europa.esig.dss.enumerations.SignerTextVerticalAlignment;
import eu.europa.esig.dss.pades.DSSJavaFont;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import java.awt.Font;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextRectangle extends Rectangle {

    private static final Logger log = LogManager.getLogger(TextRectangle.class);
    private FontInfo font;
    private String text;
    /**
     * Older single horizontal alignment; buildParams uses it only when horizontalAlignment is
     * null.
     */
    @Deprecated
    private SignerTextHorizontalAlignment alignment = null;
    private SignerTextHorizontalAlignment horizontalAlignment = SignerTextHorizontalAlignment.LEFT;
    private SignerTextVerticalAlignment verticalAlignment = SignerTextVerticalAlignment.TOP;
    private TextWrap wrap = TextWrap.WRAP_WORD;
    private String textColor;
    private String backgroundColor;
    private float lineSpacing = 0.8f;

    public TextRectangle() {
        super();
    }

    public TextRectangle(double x, double y, double width, double height) {
        super(x, y, width, height);
    }

    public TextRectangle(Rectangle other) {
        super(other);
    }

    /**
     * Copies geometry from other and the text settings from text, sharing the same FontInfo
     * reference; a null text keeps the field defaults, and lineSpacing stays at 0.8.
     */
    public TextRectangle(Rectangle other, TextRectangle text) {
        super(other);
        if (text != null) {
            this.font = text.font;
            this.text = text.text;
            this.alignment = text.alignment;
            this.backgroundColor = text.backgroundColor;
            this.textColor = text.textColor;
            this.horizontalAlignment = text.horizontalAlignment;
            this.verticalAlignment = text.verticalAlignment;
            this.wrap = text.wrap;
        }
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * A null stored through setWrap is replaced by WRAP_WORD and kept, so this getter never
     * returns null.
     */
    public TextWrap getWrap() {
        if (wrap == null) {
            wrap = TextWrap.WRAP_WORD;
        }
        return wrap;
    }

    public void setWrap(TextWrap wrap) {
        this.wrap = wrap;
    }

    public FontInfo getFont() {
        return font;
    }

    public void setFont(FontInfo font) {
        this.font = font;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public SignerTextHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(SignerTextHorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public SignerTextVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(SignerTextVerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public SignerTextHorizontalAlignment getAlignment() {
        return alignment;
    }

    public void setAlignment(SignerTextHorizontalAlignment alignment) {
        this.alignment = alignment;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    // TODO Devemos validar que o texto não esteja vazio?
    public SignatureImageTextParameters buildParams(SignatureImageTextParameters textParameters) {
        SignatureImageTextParameters params = new SignatureImageTextParameters();
        log.info("rect text: {}", this.text);
        log.info("params text: {}", textParameters.getText());
        params.setText(this.text);
        // Falls back only when this box's text is null, empty or whitespace; e.g. text "  " with
        // default "Signed" gives "Signed", while a null default keeps the blank text.
        if ((this.text == null || this.text.isBlank()) && textParameters.getText() != null) {
            params.setText(textParameters.getText());
        }

        // The box's own font is used only when name and style are set and size is positive; a size
        // of 0 falls through to the default font.
        if (this.font != null && this.font.getName() != null && this.font.getStyle() != null
                && this.font.getSize() > 0) {
            // The constructor takes an int size, so 10.5 becomes 10 here and setSize restores
            // 10.5; the FontStyle ordinal is passed as the style value, so the order of its
            // constants matters.
            DSSJavaFont dssFont = new DSSJavaFont(this.font.getName(), this.font.getStyle().ordinal(),
                    (int) this.font.getSize());
            dssFont.setSize(this.font.getSize());
            params.setFont(dssFont);
        } else {
            // Copies the default font's name, AWT style and int size, then sets the float size
            // from the default parameters.
            Font defaultFont = textParameters.getFont().getJavaFont();
            DSSJavaFont dssFont = new DSSJavaFont(defaultFont.getName(), defaultFont.getStyle(),
                    defaultFont.getSize());
            params.setFont(dssFont);
            dssFont.setSize(textParameters.getFont().getSize());
        }
        // Writes the deprecated value into horizontalAlignment, so this object keeps it after the
        // call.
        if (this.horizontalAlignment == null && this.alignment != null) {
            log.info("using deprecated horizontal alignment {}", this.alignment);
            this.horizontalAlignment = this.alignment;
        }

        params.setSignerTextHorizontalAlignment(this.horizontalAlignment);
        params.setSignerTextVerticalAlignment(this.verticalAlignment);

        // FIXME: Why not setting a default?
        if (this.textColor != null) {
            params.setTextColor(HexToColor.getColor(this.textColor));
        }
        if (this.backgroundColor != null) {
            params.setBackgroundColor(HexToColor.getColor(this.backgroundColor));
        }

        return params;
    }

    @Override
    public String toString() {
        return JSONFactory.buildJSON(this);
    }

}
