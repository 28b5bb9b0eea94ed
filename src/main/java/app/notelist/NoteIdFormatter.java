/*
 * Puts a long's decimal text before a string: 42 and "x" give "42x".
 */
package app.notelist;

public final class NoteIdFormatter {

    public static String concatLongString(long j, String msg) {
        return j + msg;
    }

}
