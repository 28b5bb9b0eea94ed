/*
 * Holds a start and end pair, printed with both values for logging.
 */
package app.reader.display;

public class BlockRange {
    public int start;
    public int end;

    @Override
    public String toString() {
        return String.format("[Block] start: %s, end: %s", start, end);
    }
}
