/*
 * Holds what the detector reads about one PDF signature field: the page it sits on, numbered from
 * 1, whether it already carries a signature, its rectangle measured from the page's top-left
 * corner, and its partial name.
 */
package com.renmetia.cryptotoken.sign.pades.visible;

import com.renmetia.cryptotoken.sign.pades.params.Rectangle;

public class PdfSignatureField {
    private int page;
    private boolean signed;
    private Rectangle rect;
    private String fieldId;
    public int getPage() {
        return page;
    }
    public void setPage(int page) {
        this.page = page;
    }
    public boolean isSigned() {
        return signed;
    }
    public void setSigned(boolean signed) {
        this.signed = signed;
    }
    public Rectangle getRect() {
        return rect;
    }
    public void setRect(Rectangle rect) {
        this.rect = rect;
    }
    public String getFieldId() {
        return fieldId;
    }
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
    
    
}
