/*
 * Mutable public pair of an integer index and its text.
 */
package app.booklist;

public class IntStringPair {
    public int index;
    public String text;
    public IntStringPair(int idx, String txt) {
        index = idx;
        text = txt;
    }
}
