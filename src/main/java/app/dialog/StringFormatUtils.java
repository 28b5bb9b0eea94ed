/*
 * Puts an integer's decimal text before a string: 3 and "x" give "3x".
 */
package app.dialog;

public final class StringFormatUtils {

    public static String concatIndexed(int idx, String msg) {
        return idx + msg;
    }

}
