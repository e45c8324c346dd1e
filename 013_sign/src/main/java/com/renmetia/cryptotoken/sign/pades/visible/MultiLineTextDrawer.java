/*
 * Paints text into a rectangle of a Java2D context, splitting it on newlines and wrapping each
 * piece to the rectangle's width. draw works in two passes. It first measures every wrapped line
 * into a TextLayout and sums their heights. It then uses that total to pick the vertical offset,
 * and each line's advance to pick its horizontal offset, while painting the lines top to bottom.
 * The rectangle's y grows downward, as in Java2D.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import com.renmetia.cryptotoken.sign.pades.params.Rectangle;

import eu.europa.esig.dss.enumerations.SignerTextHorizontalAlignment;
import eu.europa.esig.dss.enumerations.SignerTextVerticalAlignment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Draws multi-line text
 *
 */
public class MultiLineTextDrawer {

    private static final Logger log = LogManager.getLogger(MultiLineTextDrawer.class);

    /**
     * Color and font are set on the passed graphics context and stay set after the call returns.
     */
    public static void draw(Graphics g, String text, Rectangle rect, Font font, Color color, SignerTextHorizontalAlignment horizontalAlignment, SignerTextVerticalAlignment verticalAlignment) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(color);
        g2d.setFont(font);

        int width = (int) rect.getWidth();
        int height = (int) rect.getHeight();

        // Trimmed lines that are blank are dropped, so empty lines in the text add no vertical
        // space.
        String[] textLines = text.split("\n");

        List<TextLayout> lines = new ArrayList<>();
        float maxDescent = 0f;
        float y = 0f;

        float textHeight = 0;

        for (String textLine : textLines) {
            textLine = textLine.trim();
            if (!textLine.isBlank()) {
                FontRenderContext frc = g2d.getFontRenderContext();
                AttributedString as = new AttributedString(textLine);
                as.addAttribute(TextAttribute.FONT, font);
                AttributedCharacterIterator aci = as.getIterator();
                LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);

                while (lbm.getPosition() < textLine.length()) {
                    // Each layout holds as much of the line as fits in width pixels; the loop ends
                    // once the measurer has consumed every character.
                    TextLayout layout = lbm.nextLayout(width);
                    lines.add(layout);

                    log.debug("layout " + layout.getAscent() + " " + layout.getDescent() + " " + layout.getBounds().getHeight() + " " + layout.getCharacterCount());

                    maxDescent = Math.max(maxDescent, layout.getDescent());

                    // The per-line height here must use the same sum as the advance of y in the
                    // drawing loop, or the aligned block would not fill the space computed for it.
                    textHeight += layout.getBounds().getHeight() + layout.getDescent();
                }
            }
        }

        log.info("drawing text {}", text);

        // With the total known, e.g. height 50 and textHeight 30, MIDDLE gives dy 10 and BOTTOM
        // gives 20.
        float dy = getVerticalOffset(textHeight, height, verticalAlignment);

        for (TextLayout layout : lines) {

            float dx = getHorizontalOffset(layout, width, horizontalAlignment);

            // y marks the top of the current line, so the ascent is added to reach the baseline
            // that TextLayout.draw expects.
            layout.draw(g2d, (float) rect.getX() + dx, (float) rect.getY() + dy + y + layout.getAscent());
            g2d.setColor(Color.yellow);
            g2d.setColor(color);
            y += layout.getBounds().getHeight() + layout.getDescent();
        }
    }

    private static float getHorizontalOffset(TextLayout layout, int width, SignerTextHorizontalAlignment horizontalAlignment) {
        switch (horizontalAlignment) {
            case LEFT:
                return 0f;
            case CENTER:
                // Example: width 100 and advance 60 give 20 here and 40 for RIGHT; an advance
                // wider than width gives a negative offset.
                return (width - layout.getAdvance()) / 2f;
            case RIGHT:
                return width - layout.getAdvance();
        }
        // Values not matched above fall back to left alignment.
        return 0f;
    }

    private static float getVerticalOffset(float textHeight, int height, SignerTextVerticalAlignment verticalAlignment) {
        switch (verticalAlignment) {
            case TOP:
                return 0;
            case MIDDLE:
                return height / 2f - textHeight / 2f;
            case BOTTOM:
                return height - textHeight;
        }
        return 0;
    }
}
