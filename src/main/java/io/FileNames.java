/*
 * Removes a trailing extension from a file name or path. Both '/' and '\\' count as directory
 * separators, so a dot inside a directory name is never taken as the extension.
 */
package io;

import java.io.File;

public class FileNames
{
    private static final char EXTENSION_SEPARATOR = '.';
    private static final char DIR_SEPARATOR = File.separatorChar;

    /** 
     * Returns the file name without the extension. Names in the directory-path are conserved.
     */
    public static String stripExtension(String fileName) {
        if (fileName == null) return null;
        int index = indexOfExtension(fileName);
        if (index == -1) {
            return fileName;
        } else {
            return fileName.substring(0, index);
        }
    }
    
    private static int indexOfExtension(String filename) {
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = indexOfLastSeparator(filename);
        // For "a.b/c" the dot is at 1 and the separator at 3, giving -1 so the name stays whole;
        // "dir/file.txt" gives 8 and strips to "dir/file".
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    private static int indexOfLastSeparator(String filename) {
        int lastUnixPos = filename.lastIndexOf('/');
        int lastWindowsPos = filename.lastIndexOf('\\');
        return Math.max(lastUnixPos, lastWindowsPos);
    }
}
