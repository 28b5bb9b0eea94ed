/*
 * Holds one metadata span: start and end positions, an offset and three strings. The constructor
 * turns each backslash followed by a quote in info and text into a plain quote. It also subtracts
 * text's length from the given offset, so offset 40 with text "abc" stores 37.
 */
package app.reader.misc;

public class MetaInfo {

    public String info, type, text;
    public int startPos, endPos;
    public int msNumber, meNumber;
    public int offset;

    public MetaInfo(int startPos, int endPos, int offset, String info, String type, String text) {
        this.startPos = startPos;
        this.endPos = endPos;
        this.offset = offset - text.length();
        this.info = info.replaceAll("\\\\\"", "\"");
        this.type = type;
        this.text = text.replaceAll("\\\\\"", "\"");
    }

    /**
     * Two instances are equal when info, startPos and endPos all match; otherwise Object.equals
     * decides, which holds only for the same instance.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MetaInfo))
            return false;

        MetaInfo mi = (MetaInfo) o;
        if (mi.info.equals(this.info) && mi.startPos == this.startPos && mi.endPos == this.endPos)
            return true;
        else
            return super.equals(o);
    }

    @Override
    public String toString() {

        return String.format("[Meta] info: %s text: %s type: %s MS-ME: %s:%s", info, text, type, msNumber, meNumber);
    }
}
