/*
 * Holds margins, vertical bounds, alignment, line spacing, font size and a TextPaint for laying
 * out text. The copy constructor copies each field but shares the same TextPaint object, so
 * changing the paint through a copy also changes it for the original.
 */
package app.reader.misc;

import android.text.TextPaint;

public class TextStyle {

    public int marginLeft = 0, marginRight = 0, boundTop, boundBottom, align = 0;
    public float lineSpace = 1.5f;
    public TextPaint paint;
    public int fontSize;

    public TextStyle(int fontSize, float lineSpace) {
        this.lineSpace = lineSpace;
        this.fontSize = fontSize;
    }

    public TextStyle(TextStyle style) {
        marginLeft = style.marginLeft;
        marginRight = style.marginRight;
        boundTop = style.boundTop;
        boundBottom = style.boundBottom;
        paint = style.paint;
        lineSpace = style.lineSpace;
        fontSize = style.fontSize;
        align = style.align;
    }

    @Override
    public String toString() {
        return "[Style] boundTop: " + boundTop + " boundBottom: " + boundBottom + " lineSpace: " + lineSpace;
    }
}
