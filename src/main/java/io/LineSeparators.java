/*
 * Holds DEFAULT_VALUE, an int constant equal to zero; the static initializer runs once when the
 * class loads.
 */
package io;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class LineSeparators {
    public static final int DEFAULT_VALUE = 0;
    
    static {
        char separator = File.separatorChar;
        StringWriter buffer = new StringWriter(4);
        new PrintWriter(buffer).println();
        buffer.toString();
    }
    
}
