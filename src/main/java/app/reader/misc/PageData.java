/*
 * Holds a page's text elements. The constructor sets only elements and leaves the per-line offset
 * and element lists null.
 */
package app.reader.misc;

import com.valrovo.reader.engine.TextElement;

import java.util.List;

public class PageData {

    public TextElement[] elements;
    public List<int[]> lineOffsets;
    public List<TextElement[]> lineElements;

    public PageData(TextElement[] elements) {
        this.elements = elements;
    }

}
